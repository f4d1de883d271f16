/*
 * Reacts to player and damage events for the tiered power system. On join and respawn it reapplies
 * the powers of the first tier the player belongs to, and on quit it saves their data. For players
 * in the viltrumites set it cancels or scales incoming damage and adds hit effects. Sneak-swings
 * from any of four tiers are handed to the Red Rush manager as a grab, and tier membership is read
 * fresh from TalletorPlugin and its managers on each event.
 */
package com.talletor.plugin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Handles core Talletor events:
 *  - Player join / respawn: re-apply powers if the player already has a tier
 *  - Fall damage immunity
 *  - Incoming damage reduction
 *  - Grab attack trigger
 *  - Hit particles + sound feedback
 */
public class TalletorListener implements Listener {

    private final TalletorPlugin plugin;

    public TalletorListener(TalletorPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Join / Respawn ───────────────────────────────────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Player data is loaded before any of the tier checks below run.
        plugin.getPlayerDataManager().load(uuid);
        // Tiers are tested in a fixed order and only the first match gets its powers and message.
        // A player in several sets is treated as Grand Regent over High Class, High Class over
        // Talletor, and so on down to Immortal.
        if (plugin.getGrandRegentManager().isGrandRegent(uuid)) {
            GrandRegentPowers.applyPowers(player);
            player.sendMessage("§4Your Grand Regent powers are still active.");
        } else if (plugin.getHighClassManager().isHighClass(uuid)) {
            HighClassPowers.applyPowers(player);
            player.sendMessage("§cYour High Class powers are still active.");
        } else if (plugin.isTalletor(uuid)) {
            TalletorPowers.applyPowers(player);
            player.sendMessage("§5Your Talletor powers are still active.");
        } else if (plugin.getRedRushManager().isRedRush(uuid)) {
            RedRushPowers.applyPowers(player);
            player.sendMessage("§cYour Red Rush powers are still active.");
        } else if (plugin.getImmortalManager().isImmortal(uuid)) {
            ImmortalPowers.applyPowers(player);
            player.sendMessage("§eYour Immortal powers are still active (Stage " + plugin.getImmortalManager().getRejuvStage(uuid) + ").");
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Reapplying is deferred two ticks so it runs after the respawn has completed rather than
        // inside the event. It uses the same tier order as onJoin but sends no chat message.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (plugin.getGrandRegentManager().isGrandRegent(uuid)) {
                GrandRegentPowers.applyPowers(player);
            } else if (plugin.getHighClassManager().isHighClass(uuid)) {
                HighClassPowers.applyPowers(player);
            } else if (plugin.isTalletor(uuid)) {
                TalletorPowers.applyPowers(player);
            } else if (plugin.getRedRushManager().isRedRush(uuid)) {
                RedRushPowers.applyPowers(player);
            } else if (plugin.getImmortalManager().isImmortal(uuid)) {
                ImmortalPowers.applyPowers(player);
            }
        }, 2L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Persists the player's data on leaving; the matching load happens in onJoin.
        plugin.getPlayerDataManager().save(event.getPlayer().getUniqueId());
    }

    // ── Damage handling ──────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only the viltrumites set is checked here, so other tiers get this protection only if
        // they are also in that set.
        if (!plugin.isTalletor(player.getUniqueId())) return;

        FileConfiguration config = plugin.getConfig();
        EntityDamageEvent.DamageCause cause = event.getCause();

        // Fall damage immunity
        if (config.getBoolean("fall-damage-immunity", true)
                && cause == EntityDamageEvent.DamageCause.FALL) {
            // Cancelling removes fall damage entirely. When the config option is false, falls go
            // on to the reduction below instead.
            event.setCancelled(true);
            // Landing burst
            Location loc = player.getLocation();
            player.getWorld().playSound(loc, Sound.ENTITY_PLAYER_BIG_FALL, 1.0f, 0.6f);
            player.getWorld().spawnParticle(Particle.EXPLOSION, loc, 3, 0.3, 0.0, 0.3, 0.0);
            return;
        }

        // Damage reduction for all incoming hits
        double reduction = config.getDouble("damage-reduction", 0.55);
        // Void, kill and suicide damage pass through unreduced, so these causes still finish the
        // player as normal.
        if (cause == EntityDamageEvent.DamageCause.VOID
                || cause == EntityDamageEvent.DamageCause.KILL
                || cause == EntityDamageEvent.DamageCause.SUICIDE) return;

        // reduction is the fraction removed, so 10 damage with the default 0.55 becomes 10 × 0.45
        // = 4.5. A reduction above 1 would give a negative value, which Math.max turns into 0.
        double reducedDamage = event.getDamage() * (1.0 - reduction);
        event.setDamage(Math.max(reducedDamage, 0.0));
    }

    // ── Grab Attack (sneak + click) ─────────────────────────────────────────
    @EventHandler
    public void onGrabClick(PlayerAnimationEvent event) {
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
        Player player = event.getPlayer();
        if (!player.isSneaking()) return;
        boolean isTalletor = plugin.isTalletor(player.getUniqueId());
        boolean isHighClass = plugin.getHighClassManager().isHighClass(player.getUniqueId());
        boolean isGrandRegent = plugin.getGrandRegentManager().isGrandRegent(player.getUniqueId());
        boolean isImmortal = plugin.getImmortalManager().isImmortal(player.getUniqueId());
        // Red Rush is not among the accepted tiers here, even though the grab itself is run by the
        // Red Rush manager.
        if (!isTalletor && !isHighClass && !isGrandRegent && !isImmortal) return;
        plugin.getRedRushManager().triggerGrab(player, plugin);
    }

    // ── Offensive particles ──────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Runs at MONITOR, after other handlers, and skips cancelled hits. It only adds particles
        // and sound and never changes the damage.
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!plugin.isTalletor(attacker.getUniqueId())) return;

        // Effects are placed one block above the target's location, around body height.
        Location loc = event.getEntity().getLocation().add(0, 1, 0);
        attacker.getWorld().spawnParticle(Particle.CRIT, loc, 12, 0.3, 0.3, 0.3, 0.5);
        attacker.getWorld().playSound(loc, Sound.ENTITY_IRON_GOLEM_ATTACK, 0.8f, 1.1f);
    }

}
