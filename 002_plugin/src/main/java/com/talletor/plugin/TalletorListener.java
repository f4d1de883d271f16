package com.talletor.plugin;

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
 * Handles core Talletor event logic:
 *   - Applying/re-applying powers on join and respawn
 *   - Damage mitigation (fall, general)
 *   - Grab (sneak + left click)
 *   - Hit-effect particles on successful melee hits
 */
public class TalletorListener implements Listener {

    private final TalletorPlugin plugin;

    public TalletorListener(TalletorPlugin plugin) {
        this.plugin = plugin;
    }

    // ------------------------------------------------------------------ //
    //  Core power lifecycle
    // ------------------------------------------------------------------ //

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        // Membership is checked by UUID, so powers are re-applied on every join for as long as the
        // UUID stays in the plugin's set.
        if (plugin.isTalletor(player.getUniqueId())) {
            TalletorPowers.applyPowers(player);
            player.sendMessage("§5Your Talletor powers are still active.");
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        Player player = e.getPlayer();
        if (plugin.isTalletor(player.getUniqueId())) {
            // Delay two ticks so the respawn completes before applying modifiers
            plugin.getServer().getScheduler().runTaskLater(plugin,
                    () -> TalletorPowers.applyPowers(player), 2L);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // UUID retained in set; power state persists on rejoin.
    }

    // ------------------------------------------------------------------ //
    //  Damage mitigation
    // ------------------------------------------------------------------ //

    /**
     * Viltrumites receive a damage reduction (default 55%) from all sources
     * except void, kill and suicide, and are optionally immune to fall damage.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // This runs at HIGH priority and skips events that are already cancelled, so a cancelled
        // hit gets neither the landing effect nor the reduction.
        if (!(e.getEntity() instanceof Player player)) return;
        if (!plugin.isTalletor(player.getUniqueId())) return;

        FileConfiguration cfg = plugin.getConfig();
        EntityDamageEvent.DamageCause cause = e.getCause();

        // --- Fall damage immunity ---
        if (cfg.getBoolean("fall-damage-immunity", true) &&
                cause == EntityDamageEvent.DamageCause.FALL) {
            // Cancelling here and returning skips the reduction code, so fall damage is dropped
            // entirely rather than reduced.
            e.setCancelled(true);
            // Landing effect
            Location loc = player.getLocation();
            player.getWorld().playSound(loc, Sound.ENTITY_PLAYER_BIG_FALL, 1f, 0.6f);
            player.getWorld().spawnParticle(Particle.EXPLOSION, loc, 3, 0.3, 0.0, 0.3, 0.0);
            return;
        }

        // --- General damage reduction ---
        double reduction = cfg.getDouble("damage-reduction", 0.55);
        // Skip reduction for void, kill and suicide damage
        if (cause == EntityDamageEvent.DamageCause.VOID
                || cause == EntityDamageEvent.DamageCause.KILL
                || cause == EntityDamageEvent.DamageCause.SUICIDE) {
            return;
        }
        // Example: 10 damage with reduction 0.55 becomes 10 × 0.45 = 4.5. A reduction above 1.0
        // would give a negative value, which is clamped to 0. A negative reduction raises the
        // damage instead.
        double reduced = e.getDamage() * (1.0 - reduction);
        e.setDamage(Math.max(reduced, 0.0));
    }

    // ------------------------------------------------------------------ //
    //  Grab ability: Shift + Left-click calls the Red Rush manager
    // ------------------------------------------------------------------ //

    @EventHandler
    public void onGrabClick(PlayerAnimationEvent e) {
        // Only process the arm-swing (left-click) animation
        if (e.getAnimationType() != PlayerAnimationType.ARM_SWING) return;

        Player player = e.getPlayer();
        // Sneaking is required so that ordinary swings do not trigger a grab.
        if (!player.isSneaking()) return;

        boolean isViltrum   = plugin.isTalletor(player.getUniqueId());
        boolean isHighClass = plugin.getHighClassManager().isHighClass(player.getUniqueId());
        boolean isRegent    = plugin.getGrandRegentManager().isGrandRegent(player.getUniqueId());
        // Any of the three roles can grab. The damage reduction and hit effects in this class
        // apply only to Talletor players.
        if (!isViltrum && !isHighClass && !isRegent) return;

        // Delegate the grab to the Red Rush manager
        plugin.getRedRushManager().triggerGrab(player, plugin);
    }

    // ------------------------------------------------------------------ //
    //  Enhanced hit effects
    // ------------------------------------------------------------------ //

    /**
     * When a Talletor lands a hit, spawn impact particles on the victim.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        // This runs at MONITOR priority with ignoreCancelled, so it runs after other handlers have
        // decided and only for hits that stand. It only adds visuals and leaves the event
        // unchanged.
        if (!(e.getDamager() instanceof Player attacker)) return;
        if (!plugin.isTalletor(attacker.getUniqueId())) return;

        // This is one block above the victim's feet, at about body height.
        Location hitLoc = e.getEntity().getLocation().add(0, 1, 0);
        attacker.getWorld().spawnParticle(
                Particle.CRIT,
                hitLoc,
                12, 0.3, 0.3, 0.3, 0.5);
        attacker.getWorld().playSound(hitLoc, Sound.ENTITY_IRON_GOLEM_ATTACK, 0.8f, 1.1f);
    }
}
