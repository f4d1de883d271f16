/*
 * Runs the High Class abilities during play. It reapplies powers after join and respawn and runs a
 * per-player repeating task that breaks blocks and hits creatures ahead of a player who is flying
 * and sprinting. It also turns the swap-hands key into an area blast whose cooldown lives in
 * HighClassManager, cuts incoming damage, cancels fall damage and adds hit effects. Every handler
 * checks HighClassManager first, so dropping a player there turns all of this off.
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

    /**
     * CLAP_RADIUS is used three ways: as the half-size of the box searched for targets, as the
     * ring radius, and as the distance that scales knockback. CLAP_COOLDOWN is in seconds.
     */
    private static final double CLAP_RADIUS        = 12.0;
    private static final double CLAP_DAMAGE        = 8.0;
    private static final double CLAP_KNOCKBACK     = 2.8;
    private static final int    CLAP_COOLDOWN      = 3;

    public HighClassListener(TalletorPlugin plugin, HighClassManager manager) {
        this.plugin  = plugin;
        this.manager = manager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (manager.isHighClass(player.getUniqueId())) {
            // Powers and the task are applied two ticks after the event rather than inside it. The
            // Player object is captured by the lambda.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                HighClassPowers.applyPowers(player);
                startDestructionTask(player);
            }, 2L);
        }
    }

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

    private static final Set<Material> INDESTRUCTIBLE = Set.of(
        Material.BEDROCK, Material.END_PORTAL, Material.END_PORTAL_FRAME,
        Material.NETHER_PORTAL, Material.BARRIER, Material.COMMAND_BLOCK,
        Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK,
        Material.STRUCTURE_BLOCK, Material.JIGSAW
    );

    /**
     * Holds the UUIDs that have a running destruction task, keeping one task per player. An entry
     * is cleared only when its task cancels, so a later start creates a fresh task.
     */
    private final Set<UUID> destructionTaskActive = new HashSet<>();

    public void startDestructionTask(Player player) {
        UUID id = player.getUniqueId();
        if (destructionTaskActive.contains(id)) return;
        destructionTaskActive.add(id);

        // Starts at once and repeats every 2 ticks. Each run first ends the task if the player is
        // offline or no longer High Class.
        new BukkitRunnable() {
            @Override
            public void run() {
                Player p = plugin.getServer().getPlayer(id);
                if (p == null || !p.isOnline() || !manager.isHighClass(id)) {
                    destructionTaskActive.remove(id);
                    cancel();
                    return;
                }

                // Outside flying and sprinting, a run does nothing but keeps the task alive.
                if (!p.isFlying() || !p.isSprinting()) return;

                Vector dir   = p.getLocation().getDirection().normalize();
                Location center = p.getLocation().add(0, 0.9, 0);

                // Steps of 0.8 give reaches of 0.8, 1.6 and 2.4 (3.2 exceeds 2.5), each measured
                // from a point 0.9 above the feet along the look direction.
                for (double reach = 0.8; reach <= 2.5; reach += 0.8) {
                    Location ahead = center.clone().add(dir.clone().multiply(reach));
                    // side spread — perpendicular to facing on the horizontal plane
                    Vector perp = new Vector(-dir.getZ(), 0, dir.getX()).normalize();

                    // Each reach checks four heights (one below to two above) and three sideways
                    // columns, so up to 36 block positions per run.
                    for (int dy = -1; dy <= 2; dy++) {
                        for (int side = -1; side <= 1; side++) {
                            Location blockLoc = ahead.clone()
                                    .add(0, dy, 0)
                                    .add(perp.clone().multiply(side));
                            Block block = blockLoc.getBlock();

                            if (block.getType().isAir()
                                    || INDESTRUCTIBLE.contains(block.getType())
                                    || !block.getType().isSolid()) continue;

                            // Break the block
                            BlockData bd = block.getBlockData();
                            // Block data is read before breakNaturally so the particles show the
                            // block that was there. breakNaturally then drops its items.
                            Location bCenter = block.getLocation().add(0.5, 0.5, 0.5);
                            p.getWorld().spawnParticle(Particle.BLOCK, bCenter, 10, 0.3, 0.3, 0.3, 0.1, bd);
                            p.getWorld().playSound(bCenter, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.5f, 1.6f);
                            block.breakNaturally();
                        }
                    }
                }

                // Damage entities in path
                for (Entity entity : p.getWorld().getNearbyEntities(
                        p.getLocation().add(dir.clone().multiply(1.5)), 2.0, 2.0, 2.0)) {
                    // Searches a box reaching 2 blocks each way around a point 1.5 ahead of the
                    // feet. Each living entity other than the player takes 6 damage credited to
                    // the player and is pushed along the look direction with a 0.4 upward lift.
                    if (entity instanceof LivingEntity le && !entity.equals(p)) {
                        le.damage(6.0, p);
                        le.setVelocity(dir.clone().multiply(1.5).add(new Vector(0, 0.4, 0)));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // Swap hands triggers Sonic Clap
    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!manager.isHighClass(player.getUniqueId())) return;

        // Cancelling keeps the hand items in place, so the key acts only as the clap trigger.
        event.setCancelled(true);
        triggerSonicClap(player);
    }

    private void triggerSonicClap(Player player) {
        UUID id = player.getUniqueId();
        if (manager.isClapCooldown(id)) {
            player.sendMessage("§cSonic Clap on cooldown: §f" + manager.getClapCooldownSeconds(id) + "s remaining.");
            return;
        }
        // The cooldown starts before any effect, so a second press within 3 seconds is refused
        // even if this clap hit nothing.
        manager.startClapCooldown(id, CLAP_COOLDOWN);

        Location loc = player.getLocation().add(0, 1, 0);

        // Extinguish fire
        player.setFireTicks(0);

        // VFX
        player.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, 0.5f);
        player.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.6f);
        player.getWorld().playSound(loc, Sound.ENTITY_IRON_GOLEM_ATTACK, 1.0f, 0.4f);

        spawnRing(loc, CLAP_RADIUS);
        player.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 1, 0, 0, 0, 0);
        player.getWorld().spawnParticle(Particle.CLOUD, loc, 60, 1.0, 0.5, 1.0, 0.3);

        // Knockback + damage
        for (Entity entity : player.getWorld().getNearbyEntities(loc, CLAP_RADIUS, CLAP_RADIUS, CLAP_RADIUS)) {
            if (entity instanceof LivingEntity living && !entity.equals(player)) {
                // The direction runs from the blast point, 1 above the feet, to the target. Its
                // vertical part is raised to at least 0.25 and then renormalized, so every target
                // is lifted.
                Vector direction = entity.getLocation().toVector().subtract(loc.toVector()).normalize();
                direction.setY(Math.max(direction.getY(), 0.25)).normalize();
                double dist      = entity.getLocation().distance(loc);
                // Knockback falls off linearly with distance: at 0 the scale is 1.0 (speed 2.8),
                // at 6 it is 0.8 (2.24), and at 12 it is 0.6 (1.68). The search is a box, so
                // corner targets can be farther than 12 and get less, for example 0.4 at 18.
                double kbScale   = 1.0 - (dist / CLAP_RADIUS) * 0.4;
                entity.setVelocity(direction.multiply(CLAP_KNOCKBACK * kbScale));
                living.damage(CLAP_DAMAGE, player);
                entity.getWorld().playSound(entity.getLocation(),
                        Sound.ENTITY_PLAYER_BIG_FALL, 0.7f, 0.8f);
            }
        }

        player.sendMessage("§4§lSONIC CLAP! §7(3s cooldown)");
    }

    private void spawnRing(Location center, double radius) {
        // 48 points space the angles 7.5 degrees apart, which at radius 12 puts about 1.57 blocks
        // between points.
        int points = 48;
        for (int i = 0; i < points; i++) {
            double angle = (2 * Math.PI / points) * i;
            double x     = Math.cos(angle) * radius;
            double z     = Math.sin(angle) * radius;
            Location point = center.clone().add(x, 0, z);
            center.getWorld().spawnParticle(Particle.SWEEP_ATTACK, point, 1, 0, 0, 0, 0);
            center.getWorld().spawnParticle(Particle.CLOUD,        point, 2, 0.1, 0.1, 0.1, 0.05);
        }
    }

    // Damage reduction and fall immunity
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Runs at HIGH priority and skips cancelled events, so later handlers see the reduced
        // amount.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!manager.isHighClass(player.getUniqueId())) return;

        FileConfiguration config = plugin.getConfig();
        EntityDamageEvent.DamageCause cause = event.getCause();

        // Fall immunity is on when the key is missing. The cancel returns before any reduction.
        if (config.getBoolean("fall-damage-immunity", true)
                && cause == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
            Location loc = player.getLocation();
            player.getWorld().playSound(loc, Sound.ENTITY_PLAYER_BIG_FALL, 1.0f, 0.6f);
            player.getWorld().spawnParticle(Particle.EXPLOSION, loc, 3, 0.3, 0, 0.3, 0);
            return;
        }

        if (cause == EntityDamageEvent.DamageCause.VOID
                || cause == EntityDamageEvent.DamageCause.KILL
                || cause == EntityDamageEvent.DamageCause.SUICIDE) return;

        // The default 0.55 keeps 45 percent, so 10 damage becomes 4.5. A reduction above 1 gives
        // 0, never negative damage.
        double reduction = config.getDouble("damage-reduction", 0.55);
        event.setDamage(Math.max(event.getDamage() * (1.0 - reduction), 0.0));
    }

    // Melee hit particles
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Runs at MONITOR priority and only adds effects, leaving the event unchanged.
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!manager.isHighClass(attacker.getUniqueId())) return;

        Location loc = event.getEntity().getLocation().add(0, 1, 0);
        attacker.getWorld().spawnParticle(Particle.CRIT, loc, 16, 0.3, 0.3, 0.3, 0.6);
        attacker.getWorld().playSound(loc, Sound.ENTITY_IRON_GOLEM_ATTACK, 1.0f, 0.9f);
    }
}
