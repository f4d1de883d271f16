package com.talletor.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Manages all Red Rush Powerset state:
 *  - Set of Red Rush Talletor players
 *  - Active Slow Time zones
 *  - Grab player links and their lock/cooldown state
 */
public class RedRushManager {

    // Players with Red Rush
    private final Set<UUID> redRushPlayers = new HashSet<>();

    // Players who currently have their Slow Time zone active (for toggle use)
    private final Set<UUID> slowTimeActive = new HashSet<>();

    // Cooldown expiry timestamp (ms epoch) for each player's Slow Time
    private final Map<UUID, Long> slowTimeCooldowns = new HashMap<>();

    // Cooldown expiry timestamp for each player's Grab ability
    private final Map<UUID, Long> grabCooldowns = new HashMap<>();

    // Active grab links: grabber UUID → grabbed entity UUID
    private final Map<UUID, UUID> grabLinks = new HashMap<>();

    // ── Red Rush player set ───────────────────────────────────────────────────

    public boolean isRedRush(UUID uuid) {
        return redRushPlayers.contains(uuid);
    }

    public void addRedRush(UUID uuid) {
        redRushPlayers.add(uuid);
    }

    public void removeRedRush(UUID uuid) {
        redRushPlayers.remove(uuid);
    }

    public Set<UUID> getRedRushPlayers() {
        // Returns the live set itself, so anything a caller adds or removes changes Red Rush
        // membership directly.
        return redRushPlayers;
    }

    // ── Slow Time toggle state ────────────────────────────────────────────────

    public boolean isSlowTimeActive(UUID uuid) {
        return slowTimeActive.contains(uuid);
    }

    public void setSlowTimeActive(UUID uuid) {
        slowTimeActive.add(uuid);
    }

    public void clearSlowTime(UUID uuid) {
        slowTimeActive.remove(uuid);
    }

    // ── Slow Time cooldown ────────────────────────────────────────────────────

    public boolean isSlowTimeCooldown(UUID uuid) {
        Long expiry = slowTimeCooldowns.get(uuid);
        // Entries are never removed; an expired entry stays in the map and simply reports false.
        return expiry != null && System.currentTimeMillis() < expiry;
    }

    public long getSlowTimeCooldownSeconds(UUID uuid) {
        Long expiry = slowTimeCooldowns.get(uuid);
        if (expiry == null) return 0;
        // Integer division truncates, so 7.9s left shows as 7. Once expired, the negative result
        // is clamped to 0.
        return Math.max(0, (expiry - System.currentTimeMillis()) / 1000);
    }

    public void startSlowTimeCooldown(UUID uuid, int seconds) {
        // The 1000L widens the multiply to long before it runs, so large second counts cannot
        // overflow int. For example, 30 gives now + 30000 ms.
        slowTimeCooldowns.put(uuid, System.currentTimeMillis() + (seconds * 1000L));
    }

    // ── Grab state ────────────────────────────────────────────────────────────

    /** Returns true if this player is currently grabbing an entity. */
    public boolean hasGrab(UUID grabber) {
        return grabLinks.containsKey(grabber);
    }

    public UUID getGrabbed(UUID grabber) {
        return grabLinks.get(grabber);
    }

    public void setGrab(UUID grabber, UUID grabbed) {
        grabLinks.put(grabber, grabbed);
    }

    public void clearGrab(UUID grabber) {
        grabLinks.remove(grabber);
    }

    /**
     * Short trigger-lock: prevents a second grab toggle within 800ms of the first.
     */
    private final Map<UUID, Long> grabTriggerDebounce = new HashMap<>();

    /** Returns true if this player triggered a grab within the last 800ms. */
    public boolean isGrabDebounce(UUID uuid) {
        Long expiry = grabTriggerDebounce.get(uuid);
        return expiry != null && System.currentTimeMillis() < expiry;
    }

    public void setGrabDebounce(UUID uuid) {
        // The 800 ms window is armed by every trigger, including one that only releases a grab.
        grabTriggerDebounce.put(uuid, System.currentTimeMillis() + 800L);
    }

    // ── Grab cooldown (set AFTER release, not on grab) ────────────────────────

    public boolean isGrabCooldown(UUID uuid) {
        Long expiry = grabCooldowns.get(uuid);
        return expiry != null && System.currentTimeMillis() < expiry;
    }

    public long getGrabCooldownSeconds(UUID uuid) {
        Long expiry = grabCooldowns.get(uuid);
        if (expiry == null) return 0;
        return Math.max(0, (expiry - System.currentTimeMillis()) / 1000);
    }

    public void startGrabCooldown(UUID uuid, int seconds) {
        grabCooldowns.put(uuid, System.currentTimeMillis() + (seconds * 1000L));
    }

    /**
     * Core grab trigger — used on sneak + left-click.
     *
     * Behaviour:
     *   - If already grabbing someone → RELEASE immediately
     *   - If on cooldown → show remaining time, do nothing
     *   - If no one within 6 blocks → show error
     *   - Otherwise → lock onto nearest LivingEntity
     */
    public void triggerGrab(Player grabber, JavaPlugin plugin) {
        UUID id = grabber.getUniqueId();

        // ── Debounce: ignore repeated triggers in quick succession ──
        if (isGrabDebounce(id)) return;
        // This is set before any other check, so a blocked attempt (cooldown or no target) also
        // re-arms the window.
        setGrabDebounce(id);

        // ── Already grabbing → release ────────────────────────────────────────
        if (hasGrab(id)) {
            releaseGrab(grabber);
            return;
        }

        // Red Rush players bypass the grab cooldown
        boolean isRedRush = TalletorPlugin.getInstance()
                .getRedRushManager().isRedRush(id);

        // ── On cooldown ───────────────────────────────────────────────────────
        if (!isRedRush && isGrabCooldown(id)) {
            grabber.sendMessage("§cGrab on cooldown: §f" + getGrabCooldownSeconds(id) + "s remaining.");
            return;
        }

        // ── Find nearest LivingEntity within 6 blocks ────────────────────────
        LivingEntity target = getNearestLivingEntity(grabber, 6.0);
        if (target == null) {
            grabber.sendMessage("§cNo one close enough to grab.");
            return;
        }

        // ── Lock on ───────────────────────────────────────────────────────────
        setGrab(id, target.getUniqueId());

        // Mob names are built from the entity type, e.g. CAVE_SPIDER becomes "Cave spider".
        String targetName = target instanceof Player p ? p.getName()
                : capitalise(target.getType().name().toLowerCase().replace('_', ' '));
        grabber.sendMessage("\u00a76\u00a7lGrabbed \u00a7f" + targetName + "\u00a76! Sneak + Left Click again to release.");
        if (target instanceof Player tp) {
            tp.sendMessage("§c§lYou've been grabbed by §f" + grabber.getName() + "§c!");
        }

        grabber.getWorld().playSound(grabber.getLocation(), Sound.ENTITY_IRON_GOLEM_HURT, 1.0f, 1.8f);

        // ── Tether task ───────────────────────────────────────────────────────
        startGrabTether(grabber, target, plugin);
    }

    /**
     * Ends the player's current grab, notifies the victim and
     * starts the grab cooldown here, not on grab.
     */
    public void releaseGrab(Player grabber) {
        UUID id = grabber.getUniqueId();
        // The victim must be read before clearGrab, or it would come back null and the victim
        // would never be told.
        UUID victimId = getGrabbed(id);
        clearGrab(id);
        // This cooldown is stored for Red Rush players too, but triggerGrab skips the check for
        // them.
        startGrabCooldown(id, 8);   // cooldown starts on release
        grabber.sendMessage("§7Released grab. §cCooldown: §f8s.");

        // Notify victim they are free
        if (victimId != null) {
            // Only players are notified; grabbed mobs get nothing.
            Player victim = grabber.getServer().getPlayer(victimId);
            if (victim != null && victim.isOnline()) {
                victim.sendMessage("§aYou've been released!");
            }
        }

        grabber.getWorld().playSound(grabber.getLocation(), Sound.ENTITY_IRON_GOLEM_STEP, 0.7f, 1.5f);
    }

    /**
     * BukkitRunnable task — runs every tick while grab is active.
     *   • Pulls the victim along with the player
     *   • Auto-releases if they get too far away (> 20 blocks)
     *   • Draws a tether of flame particles between them every 2 ticks
     */
    private void startGrabTether(Player grabber, LivingEntity victim, JavaPlugin plugin) {
        UUID grabberId = grabber.getUniqueId();
        UUID victimId  = victim.getUniqueId();

        new BukkitRunnable() {
            @Override
            public void run() {
                Player gr = plugin.getServer().getPlayer(grabberId);
                // An offline grabber drops the link without releaseGrab, so no cooldown starts and
                // the victim gets no message.
                if (gr == null || !gr.isOnline()) {
                    clearGrab(grabberId);
                    cancel();
                    return;
                }

                // Stops this task once the link is cleared or points at another entity; a new grab
                // runs its own task.
                if (!hasGrab(grabberId) || !getGrabbed(grabberId).equals(victimId)) {
                    cancel();
                    return;
                }

                // Only the grabber's current world is searched, so a victim in another world
                // counts as missing and ends the grab. The cast holds because the UUID came from a
                // LivingEntity.
                LivingEntity vi = (LivingEntity) gr.getWorld().getEntities().stream()
                        .filter(e -> e.getUniqueId().equals(victimId))
                        .findFirst().orElse(null);

                if (vi == null || vi.isDead()) {
                    releaseGrab(gr);
                    cancel();
                    return;
                }

                // Both locations are known to share a world here, which Location.distance
                // requires.
                double dist = gr.getLocation().distance(vi.getLocation());

                if (dist > 20.0) {
                    releaseGrab(gr);
                    cancel();
                    return;
                }

                // ── Pull: target a point 1.5 blocks in front of the player ────
                // subtracting the direction scaled by -1.5 moves forward along it
                Location pullTarget = gr.getLocation()
                        .subtract(gr.getLocation().getDirection().multiply(-1.5));
                pullTarget.setY(gr.getLocation().getY() + 0.1); // level with the player's feet

                Vector pull = pullTarget.toVector()
                        .subtract(vi.getLocation().toVector());
                double len = pull.length();

                // Within 0.3 blocks no velocity is set, which also avoids normalizing a near-zero
                // vector. At len 2 the strength is 1.2; from about 3.34 upward it is capped at
                // 2.0.
                if (len > 0.3) {
                    // Pull strength grows with distance, capped at 2.0
                    double strength = Math.min(len * 0.6, 2.0);
                    vi.setVelocity(pull.normalize().multiply(strength));
                }

                // ── Tether particles every 2 ticks ────────────────────────────
                if (Bukkit.getCurrentTick() % 2 == 0) {
                    Location from = gr.getLocation().add(0, 1, 0); // chest height
                    Location to   = vi.getLocation().add(0, 1, 0);

                    double tetherDist = from.distance(to);
                    // This return only skips this tick's particles; the pull above has already
                    // been applied.
                    if (tetherDist < 0.1) return;

                    Vector step = to.toVector()
                            .subtract(from.toVector()).normalize().multiply(0.8);
                    Location curr = from.clone();

                    // For a 4-block tether, particles land at 0, 0.8, 1.6, 2.4 and 3.2, giving
                    // five in all.
                    for (double walked = 0; walked < tetherDist; walked += 0.8) {
                        gr.getWorld().spawnParticle(Particle.FLAME, curr, 1, 0, 0, 0, 0);
                        curr.add(step);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L); // every tick
    }

    private LivingEntity getNearestLivingEntity(Player from, double maxDist) {
        LivingEntity nearest = null;
        // Starting at maxDist excludes entities at exactly that distance. The query box is a cube,
        // and the distance check trims it to a sphere.
        double nearestDist = maxDist;

        for (Entity entity : from.getWorld().getNearbyEntities(from.getLocation(), maxDist, maxDist, maxDist)) {
            if (entity instanceof LivingEntity le && !entity.equals(from)) {
                double d = from.getLocation().distance(entity.getLocation());
                if (d < nearestDist) {
                    nearestDist = d;
                    nearest = le;
                }
            }
        }
        return nearest;
    }

    /** Capitalises the first letter of a string. */
    private String capitalise(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ── Item builders ─────────────────────────────────────────────────────────

    /** Clock item used as the Slow Time trigger item. */
    @SuppressWarnings("deprecation")
    public static ItemStack makeSlowTimeItem() {
        ItemStack item = new ItemStack(Material.CLOCK);
        ItemMeta meta = item.getItemMeta();
        // RedRushPowers removes this item by finding "Slow Time" in its display name, so renaming
        // it stops the removal.
        meta.setDisplayName("§c§lSlow Time §7[F Key]");
        meta.setLore(List.of(
                "§7Slows everyone around you for 10 seconds.",
                "§7Cooldown: 30 seconds."
        ));
        // The enchant is hidden by the flag; the true argument allows levels outside the normal
        // limits.
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return item;
    }

    /** Chain item used to Grab. */
    public static ItemStack makeGrabItem() {
        ItemStack item = new ItemStack(Material.CHAIN);
        ItemMeta meta = item.getItemMeta();
        // RedRushPowers removes this item by finding "Grab" in its display name.
        meta.setDisplayName("§6§lGrab §7[Sneak + Left Click]");
        meta.setLore(List.of(
                "§7Grab the nearest entity and drag them with you.",
                "§7Cooldown: 8 seconds after release."
        ));
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return item;
    }
}
