package com.talletor.plugin;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

public class HighClassListener implements Listener {

    private final TalletorPlugin plugin;
    private final HighClassManager manager;

    // Sonic Clap config
    private static final double CLAP_RADIUS = 12.0;
    private static final double CLAP_DAMAGE = 8.0;   // 4 hearts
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
    private static final java.util.Set<org.bukkit.Material> INDESTRUCTIBLE = java.util.Set.of(
            org.bukkit.Material.BEDROCK,
            org.bukkit.Material.END_PORTAL,
            org.bukkit.Material.END_PORTAL_FRAME,
            org.bukkit.Material.NETHER_PORTAL,
            org.bukkit.Material.BARRIER,
            org.bukkit.Material.COMMAND_BLOCK,
            org.bukkit.Material.CHAIN_COMMAND_BLOCK,
            org.bukkit.Material.REPEATING_COMMAND_BLOCK,
            org.bukkit.Material.STRUCTURE_BLOCK,
            org.bukkit.Material.JIGSAW
    );

    private final java.util.Set<java.util.UUID> destructionTaskActive = new java.util.HashSet<>();

    /**
     * While flying and sprinting, breaks solid blocks in a 3-wide, 4-tall area
     * directly in front of the player, except indestructible ones, and hits
     * entities in the way. Skips activation if already running.
     */
    public void startDestructionTask(Player player) {
        java.util.UUID id = player.getUniqueId();
        if (destructionTaskActive.contains(id)) return; // never double-schedule
        destructionTaskActive.add(id);
        new org.bukkit.scheduler.BukkitRunnable() {
            @Override
            public void run() {
                Player p = plugin.getServer().getPlayer(id);
                if (p == null || !p.isOnline() || !manager.isHighClass(id)) {
                    destructionTaskActive.remove(id);
                    cancel(); return;
                }
                if (!p.isFlying() || !p.isSprinting()) return;

                org.bukkit.util.Vector dir = p.getLocation().getDirection().normalize();
                // Centre of the area, raised towards the player's head
                org.bukkit.Location center = p.getLocation().add(0, 0.9, 0);

                double DEPTH = 0.8; // blocks sampled per step

                // Sample 3 depths = ~2.4 blocks of reach
                for (double reach = DEPTH; reach <= 2.5; reach += DEPTH) {
                    org.bukkit.Location ahead = center.clone().add(dir.clone().multiply(reach));

                    // Perpendicular on the XZ plane (sideways direction for width)
                    org.bukkit.util.Vector perp = new org.bukkit.util.Vector(-dir.getZ(), 0, dir.getX()).normalize();

                    // 4 tall (Y: -1 to +2 relative to the centre)
                    for (int dy = -1; dy <= 2; dy++) {
                        // 3 wide (perp offset: -1, 0 and +1)
                        for (int dx = -1; dx <= 1; dx++) {
                            org.bukkit.Location blockLoc = ahead.clone()
                                    .add(0, dy, 0)
                                    .add(perp.clone().multiply(dx));
                            org.bukkit.block.Block block = blockLoc.getBlock();

                            // Skip air and indestructible blocks
                            if (block.getType().isAir()) continue;
                            if (INDESTRUCTIBLE.contains(block.getType())) continue;
                            // Skip anything not a solid block (fluids etc.)
                            if (!block.getType().isSolid()) continue;

                            // Capture data + location before breaking
                            org.bukkit.block.data.BlockData bd = block.getBlockData();
                            org.bukkit.Location bCenter = block.getLocation().add(0.5, 0.5, 0.5);

                            // Particles + sound for each broken block
                            p.getWorld().spawnParticle(
                                    org.bukkit.Particle.BLOCK, bCenter, 10,
                                    0.3, 0.3, 0.3, 0.1, bd);
                            p.getWorld().playSound(bCenter,
                                    org.bukkit.Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.5f, 1.6f);

                            // Break the block itself
                            block.breakNaturally();
                        }
                    }
                }

                // Also knock back / hit any entities in the punch zone
                for (org.bukkit.entity.Entity entity : p.getWorld()
                        .getNearbyEntities(p.getLocation().add(dir.clone().multiply(1.5)), 2.0, 2.0, 2.0)) {
                    if (entity instanceof org.bukkit.entity.LivingEntity le && !entity.equals(p)) {
                        le.damage(6.0, p);
                        le.setVelocity(dir.clone().multiply(1.5).add(new org.bukkit.util.Vector(0, 0.4, 0)));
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
        event.setCancelled(true); // don't actually swap items
        triggerSonicClap(player);
    }

    // ── Sonic Clap logic ──────────────────────────────────────────────────────

    private void triggerSonicClap(Player player) {
        java.util.UUID id = player.getUniqueId();

        if (manager.isClapCooldown(id)) {
            player.sendMessage("§cSonic Clap on cooldown: §f" + manager.getClapCooldownSeconds(id) + "s remaining.");
            return;
        }

        manager.startClapCooldown(id, CLAP_COOLDOWN);

        org.bukkit.Location loc = player.getLocation().add(0, 1.0, 0);

        // Extinguish player now to prevent self-damage ticks
        player.setFireTicks(0);

        // Extinguish fire blocks within the clap radius
        org.bukkit.Location center = player.getLocation();
        int cr = (int) Math.ceil(CLAP_RADIUS);
        for (int bx = -cr; bx <= cr; bx++) {
            for (int by = -cr; by <= cr; by++) {
                for (int bz = -cr; bz <= cr; bz++) {
                    if (bx*bx + by*by + bz*bz > CLAP_RADIUS * CLAP_RADIUS) continue;
                    org.bukkit.block.Block b = center.getWorld().getBlockAt(
                            center.getBlockX() + bx, center.getBlockY() + by, center.getBlockZ() + bz);
                    if (b.getType() == org.bukkit.Material.FIRE || b.getType() == org.bukkit.Material.SOUL_FIRE) {
                        b.setType(org.bukkit.Material.AIR);
                    }
                }
            }
        }
        // Extinguish nearby entities
        for (org.bukkit.entity.Entity e : player.getWorld().getNearbyEntities(loc, CLAP_RADIUS, CLAP_RADIUS, CLAP_RADIUS)) {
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
        for (org.bukkit.entity.Entity entity : player.getWorld().getNearbyEntities(loc, CLAP_RADIUS, CLAP_RADIUS, CLAP_RADIUS)) {
            if (!(entity instanceof org.bukkit.entity.LivingEntity le)) continue;
            if (entity.equals(player)) continue;

            org.bukkit.util.Vector direction = entity.getLocation().toVector()
                    .subtract(loc.toVector()).normalize();
            direction.setY(Math.max(direction.getY(), 0.25)).normalize();

            // Knockback scales with distance — closer = harder hit
            double dist = entity.getLocation().distance(loc);
            double kbScale = 1.0 - (dist / CLAP_RADIUS) * 0.4;
            entity.setVelocity(direction.multiply(CLAP_KNOCKBACK * kbScale));

            le.damage(CLAP_DAMAGE, player);

            // Slam sound on each entity hit
            entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_PLAYER_BIG_FALL, 0.7f, 0.8f);
        }

        player.sendMessage("§4§lSONIC CLAP! §7(3s cooldown)");
    }

    /** Spawns a flat particle ring at the given radius. */
    private void spawnRing(org.bukkit.Location center, double radius) {
        int points = 48;
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI / points * i;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            org.bukkit.Location p = center.clone().add(x, 0, z);
            center.getWorld().spawnParticle(Particle.SWEEP_ATTACK, p, 1, 0, 0, 0, 0);
            center.getWorld().spawnParticle(Particle.CLOUD, p, 2, 0.1, 0.1, 0.1, 0.05);
        }
    }

    // ── Damage reduction & fall immunity ─────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!manager.isHighClass(player.getUniqueId())) return;

        FileConfiguration config = plugin.getConfig();
        EntityDamageEvent.DamageCause cause = event.getCause();

        // Fall damage — fully immune
        if (config.getBoolean("fall-damage-immunity", true)
                && cause == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
            org.bukkit.Location loc = player.getLocation();
            player.getWorld().playSound(loc, Sound.ENTITY_PLAYER_BIG_FALL, 1.0f, 0.6f);
            player.getWorld().spawnParticle(Particle.EXPLOSION, loc, 3, 0.3, 0, 0.3, 0);
            return;
        }

        // Void / kill commands — no reduction
        if (cause == EntityDamageEvent.DamageCause.VOID
                || cause == EntityDamageEvent.DamageCause.KILL
                || cause == EntityDamageEvent.DamageCause.SUICIDE) return;

        double reduction = config.getDouble("damage-reduction", 0.55);
        event.setDamage(Math.max(event.getDamage() * (1.0 - reduction), 0.0));
    }

    // ── Melee hit FX ─────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!manager.isHighClass(attacker.getUniqueId())) return;

        org.bukkit.Location loc = event.getEntity().getLocation().add(0, 1, 0);
        attacker.getWorld().spawnParticle(Particle.CRIT, loc, 16, 0.3, 0.3, 0.3, 0.6);
        attacker.getWorld().playSound(loc, Sound.ENTITY_IRON_GOLEM_ATTACK, 1.0f, 0.9f);
    }
}
