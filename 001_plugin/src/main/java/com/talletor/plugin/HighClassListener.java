/*
 * Grants players flagged by the manager their extra abilities and reacts to their events. On join
 * or respawn it reapplies powers and starts a repeating task that breaks solid blocks ahead of the
 * player and strikes nearby living entities, but only while the player flies and sprints. Pressing
 * the swap-hands key is cancelled and turned into a Sonic Clap instead. The clap honours a
 * per-player cooldown kept by the manager, puts out fire, and hurls and damages living entities
 * around the player. Damage to these players is cut by a configured fraction, with optional fall
 * immunity, and their melee hits get extra particles and sound.
 */
package com.talletor.plugin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class HighClassListener implements Listener {

    private final TalletorPlugin plugin;
    private final HighClassManager manager;

    // Sonic Clap config
    private static final double CLAP_RADIUS = 12.0;
    private static final double CLAP_DAMAGE = 8.0;   // 4 hearts
    /**
     * Length of the push given to a target at the clap origin; the distance scale below shrinks it
     * for targets farther out.
     */
    private static final double CLAP_KNOCKBACK = 2.8;
    private static final int    CLAP_COOLDOWN = 3; // seconds

    public HighClassListener(TalletorPlugin plugin, HighClassManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    // ── Apply powers on join ──────────────────────────────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (manager.isHighClass(player.getUniqueId())) {
            // The work runs 2 ticks after the event rather than inside it, and the duplicate guard
            // in startDestructionTask stops a second task if one is still registered for this
            // UUID.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                HighClassPowers.applyPowers(player);
                startDestructionTask(player);
            }, 2L);
        }
    }

    // ── Re-apply on respawn ───────────────────────────────────────────────────

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        if (manager.isHighClass(player.getUniqueId())) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                HighClassPowers.applyPowers(player);
                startDestructionTask(player);
            }, 2L);
        }
    }

    // ── Block destruction while sprinting & flying ───────────────────────────

    /**
     * Blocks that are indestructible even with Hyper Punch.
     */
    private static final Set<Material> INDESTRUCTIBLE = Set.of(
            Material.BEDROCK,
            Material.END_PORTAL,
            Material.END_PORTAL_FRAME,
            Material.NETHER_PORTAL,
            Material.BARRIER,
            Material.COMMAND_BLOCK,
            Material.CHAIN_COMMAND_BLOCK,
            Material.REPEATING_COMMAND_BLOCK,
            Material.STRUCTURE_BLOCK,
            Material.JIGSAW
    );

    /**
     * UUIDs that have a running destruction task. An entry is removed only when that task cancels
     * itself, so while the entry stays, the player cannot get a second task.
     */
    private final Set<UUID> destructionTaskActive = new HashSet<>();

    /**
     * While flying and sprinting, breaks solid blocks in a 3-wide, 4-tall area
     * directly in front of the player, except indestructible ones, and hits
     * entities in the way. Skips activation if already running.
     */
    public void startDestructionTask(Player player) {
        UUID id = player.getUniqueId();
        if (destructionTaskActive.contains(id)) return; // never double-schedule
        destructionTaskActive.add(id);
        new BukkitRunnable() {
            @Override
            public void run() {
                // The player is looked up by UUID on every run rather than held, so the task never
                // acts on a stale player object.
                Player p = plugin.getServer().getPlayer(id);
                // This is the task's only exit: it frees the slot and cancels when the player is
                // gone, offline or no longer flagged, and otherwise keeps running.
                if (p == null || !p.isOnline() || !manager.isHighClass(id)) {
                    destructionTaskActive.remove(id);
                    cancel(); return;
                }
                // Outside fly-sprint the task stays scheduled but idle, so stopping and resuming
                // flight needs no restart.
                if (!p.isFlying() || !p.isSprinting()) return;

                Vector dir = p.getLocation().getDirection().normalize();
                // Centre of the area, raised towards the player's head
                Location center = p.getLocation().add(0, 0.9, 0);

                // reach takes 0.8, 1.6 and about 2.4, since the next step, 3.2, passes 2.5. Three
                // slices of 4 by 3 points give 36 samples per run, and a block sampled twice is
                // air the second time and is skipped.
                double depth = 0.8; // blocks sampled per step

                // Sample 3 depths = ~2.4 blocks of reach
                for (double reach = depth; reach <= 2.5; reach += depth) {
                    // The slice centre follows the full view direction including pitch, so looking
                    // down digs downward.
                    Location ahead = center.clone().add(dir.clone().multiply(reach));

                    // Perpendicular on the XZ plane (sideways direction for width)
                    Vector perp = new Vector(-dir.getZ(), 0, dir.getX()).normalize();

                    // 4 tall (Y: -1 to +2 relative to the centre)
                    for (int dy = -1; dy <= 2; dy++) {
                        // 3 wide (perp offset: -1, 0 and +1)
                        for (int dx = -1; dx <= 1; dx++) {
                            // Height steps stay world-vertical while width steps follow perp, the
                            // horizontal right angle to the view. getBlock then rounds each point
                            // down to the block that contains it.
                            Location blockLoc = ahead.clone()
                                    .add(0, dy, 0)
                                    .add(perp.clone().multiply(dx));
                            Block block = blockLoc.getBlock();

                            // Skip air and indestructible blocks
                            if (block.getType().isAir()) continue;
                            // Listed types are never broken, whatever their solidity; air and
                            // other non-solid types such as fluids are left as they are.
                            if (INDESTRUCTIBLE.contains(block.getType())) continue;
                            // Skip anything not a solid block (fluids etc.)
                            if (!block.getType().isSolid()) continue;

                            // Capture data + location before breaking
                            BlockData bd = block.getBlockData();
                            // Data and centre are read first because breakNaturally turns the
                            // block into air, after which the particles could no longer show its
                            // texture.
                            Location bCenter = block.getLocation().add(0.5, 0.5, 0.5);

                            // Particles + sound for each broken block
                            p.getWorld().spawnParticle(
                                    Particle.BLOCK, bCenter, 10,
                                    0.3, 0.3, 0.3, 0.1, bd);
                            p.getWorld().playSound(bCenter,
                                    Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.5f, 1.6f);

                            // Break the block itself
                            block.breakNaturally();
                        }
                    }
                }

                // Also knock back / hit any entities in the punch zone
                for (Entity entity : p.getWorld()
                        .getNearbyEntities(p.getLocation().add(dir.clone().multiply(1.5)), 2.0, 2.0, 2.0)) {
                    // The search box is 4 by 4 by 4, centred 1.5 blocks ahead of the feet. Each
                    // living entity in it except the player takes 6 damage every run, which is
                    // every 2 ticks while it stays inside, and is flung along the view with a 0.4
                    // upward kick.
                    if (entity instanceof LivingEntity le && !entity.equals(p)) {
                        le.damage(6.0, p);
                        le.setVelocity(dir.clone().multiply(1.5).add(new Vector(0, 0.4, 0)));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L); // every 2 ticks
    }

    // ── F key → Sonic Clap ───────────────────────────────────────────────────

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!manager.isHighClass(player.getUniqueId())) return;
        // Only flagged players reach this cancel, so everyone else swaps items normally.
        event.setCancelled(true); // don't actually swap items
        triggerSonicClap(player);
    }

    // ── Sonic Clap logic ──────────────────────────────────────────────────────

    private void triggerSonicClap(Player player) {
        UUID id = player.getUniqueId();

        // While the manager's per-UUID cooldown runs, the press only reports the remaining seconds
        // and does nothing else.
        if (manager.isClapCooldown(id)) {
            player.sendMessage("§cSonic Clap on cooldown: §f" + manager.getClapCooldownSeconds(id) + "s remaining.");
            return;
        }

        // The cooldown starts at the press, before any effect runs, so the 3 seconds count from
        // the press.
        manager.startClapCooldown(id, CLAP_COOLDOWN);

        // loc sits one block above the feet and is the origin for sounds, particles, the entity
        // search and knockback, while fire clearing centres on the feet block.
        Location loc = player.getLocation().add(0, 1.0, 0);

        // Extinguish player now to prevent self-damage ticks
        player.setFireTicks(0);

        // Extinguish fire blocks within the clap radius
        Location center = player.getLocation();
        // cr rounds the radius up to 12, so the cube spans 25 blocks per axis, or 15,625
        // positions. The squared-distance test then keeps only those within 12 blocks, which forms
        // a sphere.
        int cr = (int) Math.ceil(CLAP_RADIUS);
        for (int bx = -cr; bx <= cr; bx++) {
            for (int by = -cr; by <= cr; by++) {
                for (int bz = -cr; bz <= cr; bz++) {
                    if (bx*bx + by*by + bz*bz > CLAP_RADIUS * CLAP_RADIUS) continue;
                    Block b = center.getWorld().getBlockAt(
                            center.getBlockX() + bx, center.getBlockY() + by, center.getBlockZ() + bz);
                    if (b.getType() == Material.FIRE || b.getType() == Material.SOUL_FIRE) {
                        b.setType(Material.AIR);
                    }
                }
            }
        }
        // Extinguish nearby entities
        for (Entity e : player.getWorld().getNearbyEntities(loc, CLAP_RADIUS, CLAP_RADIUS, CLAP_RADIUS)) {
            // Every entity in the box loses its burning, including the player and non-living ones.
            e.setFireTicks(0);
        }

        // Thunder clap sound (deep & loud)
        player.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, 0.5f);
        player.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.6f);
        player.getWorld().playSound(loc, Sound.ENTITY_IRON_GOLEM_ATTACK, 1.0f, 0.4f);

        // Particle ring (flat circle)
        spawnRing(loc, CLAP_RADIUS);

        // Centre burst
        player.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 1, 0, 0, 0, 0);
        player.getWorld().spawnParticle(Particle.CLOUD, loc, 60, 1.0, 0.5, 1.0, 0.3);

        // Knockback + damage entities
        for (Entity entity : player.getWorld().getNearbyEntities(loc, CLAP_RADIUS, CLAP_RADIUS, CLAP_RADIUS)) {
            // Only living entities other than the clapping player are pushed and damaged.
            if (!(entity instanceof LivingEntity le)) continue;
            if (entity.equals(player)) continue;

            Vector direction = entity.getLocation().toVector()
                    .subtract(loc.toVector()).normalize();
            // Raising Y to at least 0.25 and normalising again gives every push some lift, even
            // for targets level with or below the origin.
            direction.setY(Math.max(direction.getY(), 0.25)).normalize();

            // Knockback scales with distance — closer = harder hit
            double dist = entity.getLocation().distance(loc);
            // The scale falls linearly from 1.0 at the origin to 0.6 at 12 blocks. For a target 6
            // blocks away it is 0.8, so the push has length 2.8 × 0.8 = 2.24. The search box has
            // corners beyond 12 blocks, where the scale drops below 0.6.
            double kbScale = 1.0 - (dist / CLAP_RADIUS) * 0.4;
            entity.setVelocity(direction.multiply(CLAP_KNOCKBACK * kbScale));

            // The damage is credited to the clapping player as its source.
            le.damage(CLAP_DAMAGE, player);

            // Slam sound on each entity hit
            entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_PLAYER_BIG_FALL, 0.7f, 0.8f);
        }

        player.sendMessage("§4§lSONIC CLAP! §7(3s cooldown)");
    }

    /** Spawns a flat particle ring at the given radius. */
    private void spawnRing(Location center, double radius) {
        // 48 points split the circle into 7.5-degree steps; at the clap radius of 12 they sit
        // about 1.57 blocks apart along the ring.
        int points = 48;
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI / points * i;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            // Every point stays at the centre's height, whatever the terrain below.
            Location p = center.clone().add(x, 0, z);
            center.getWorld().spawnParticle(Particle.SWEEP_ATTACK, p, 1, 0, 0, 0, 0);
            center.getWorld().spawnParticle(Particle.CLOUD, p, 2, 0.1, 0.1, 0.1, 0.05);
        }
    }

    // ── Damage reduction & fall immunity ─────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Runs at HIGH priority and skips events that are already cancelled; handlers at HIGHEST
        // and MONITOR see the reduced amount.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!manager.isHighClass(player.getUniqueId())) return;

        FileConfiguration config = plugin.getConfig();
        EntityDamageEvent.DamageCause cause = event.getCause();

        // Fall damage — fully immune
        if (config.getBoolean("fall-damage-immunity", true)
                && cause == EntityDamageEvent.DamageCause.FALL) {
            // Cancelling removes the fall damage entirely, while the landing sound and particles
            // still play.
            event.setCancelled(true);
            Location loc = player.getLocation();
            player.getWorld().playSound(loc, Sound.ENTITY_PLAYER_BIG_FALL, 1.0f, 0.6f);
            player.getWorld().spawnParticle(Particle.EXPLOSION, loc, 3, 0.3, 0, 0.3, 0);
            return;
        }

        // Void / kill commands — no reduction
        if (cause == EntityDamageEvent.DamageCause.VOID
                || cause == EntityDamageEvent.DamageCause.KILL
                || cause == EntityDamageEvent.DamageCause.SUICIDE) return;

        // Any other cause is scaled by 1 minus the reduction, which defaults to 0.55, so a
        // 10-point hit becomes 4.5. Math.max keeps the result at zero if the configured value
        // exceeds 1; a negative value raises damage instead.
        double reduction = config.getDouble("damage-reduction", 0.55);
        event.setDamage(Math.max(event.getDamage() * (1.0 - reduction), 0.0));
    }

    // ── Melee hit FX ─────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // At MONITOR with ignoreCancelled, this handler adds only effects, after other handlers
        // have settled the hit, and leaves the damage unchanged.
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!manager.isHighClass(attacker.getUniqueId())) return;

        Location loc = event.getEntity().getLocation().add(0, 1, 0);
        attacker.getWorld().spawnParticle(Particle.CRIT, loc, 16, 0.3, 0.3, 0.3, 0.6);
        attacker.getWorld().playSound(loc, Sound.ENTITY_IRON_GOLEM_ATTACK, 1.0f, 0.9f);
    }
}
