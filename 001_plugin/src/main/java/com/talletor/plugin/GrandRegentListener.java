/*
 * Implements Grand Regent powers as Bukkit event handlers plus two repeating scheduler tasks, all
 * gated on GrandRegentManager membership. Join and respawn schedule, two ticks later, the
 * GrandRegentPowers effects and a per-player destruction task, with destructionTaskActive holding
 * each player's id while that task runs. The swap-hands key drives the vacuum punch, whose
 * cooldown lives in the manager and whose pull phase runs as a short timer before the uppercut.
 * Damage, hit and move handlers reduce incoming damage, add hit effects, and refresh water
 * breathing and fire resistance.
 */
package com.talletor.plugin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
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
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * All Grand Regent runtime behaviours:
 *
 *  • Vacuum Punch  — swap-hands key → clear water, lava and fire within
 *                    7 blocks, pull living entities in, then an upward punch blast.
 *                    5-second cooldown per player.
 *
 *  • Immovable     — cancel all fall damage; reduce other incoming damage
 *                    by the configured share (55% by default).
 *
 *  • Aquaman       — breathe underwater; fire resistance near lava.
 *
 *  • Destruction   — passive: while flying + sprinting, every 2 ticks
 *                    breaks blocks ahead.
 */
public class GrandRegentListener implements Listener {

    private final TalletorPlugin plugin;
    private final GrandRegentManager manager;

    // ── Vacuum Punch constants ────────────────────────────────────────────────
    private static final double VACUUM_PULL_RADIUS = 7.0;
    /**
     * Dealt once per entity in the uppercut through LivingEntity.damage with the player as source,
     * so it raises damage events credited to that player.
     */
    private static final double VACUUM_DAMAGE      = 18.0;  // 9 hearts
    private static final double VACUUM_UPPERCUT_VEL = 1.8;   // upward velocity blast
    /**
     * Passed to the manager as seconds; the uppercut's chat message hardcodes the same 5 s, so
     * both must change together.
     */
    private static final int    VACUUM_COOLDOWN    = 5;      // seconds — short cooldown
    /**
     * The pull timer runs once per tick: runs with tick 0 to 7 pull, and the ninth run (tick 8)
     * fires the uppercut and cancels.
     */
    private static final int    VACUUM_PULL_TICKS  = 8;      // ticks to pull in before blasting

    // Destruction task active set
    private final Set<UUID> destructionTaskActive = new HashSet<>();

    // Materials that are never broken by Destruction power
    private static final Set<Material> INDESTRUCTIBLE = Set.of(
            Material.BEDROCK, Material.END_PORTAL, Material.END_PORTAL_FRAME,
            Material.NETHER_PORTAL, Material.BARRIER, Material.COMMAND_BLOCK,
            Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK,
            Material.STRUCTURE_BLOCK, Material.JIGSAW
    );

    public GrandRegentListener(TalletorPlugin plugin, GrandRegentManager manager) {
        this.plugin  = plugin;
        this.manager = manager;
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  JOIN / RESPAWN — apply potion effects, start destruction task
    // ═══════════════════════════════════════════════════════════════════════
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (manager.isGrandRegent(player.getUniqueId())) {
            // Work is deferred two ticks instead of being done inside the event;
            // startDestructionTask returns at once if this UUID's task is still running, so
            // repeated joins cannot stack timers.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                GrandRegentPowers.applyPowers(player);
                startDestructionTask(player);
            }, 2L);
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        if (manager.isGrandRegent(player.getUniqueId())) {
            // The player stays online across death, so the destruction task from before normally
            // keeps running and the start call here returns early; in effect only the powers are
            // reapplied.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                GrandRegentPowers.applyPowers(player);
                startDestructionTask(player);
            }, 2L);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  VACUUM PUNCH — F key (SWAP_HAND) triggers it, no item needed
    // ═══════════════════════════════════════════════════════════════════════
    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        // Only Grand Regents have the swap cancelled; for everyone else the hand swap goes through
        // normally.
        if (!manager.isGrandRegent(player.getUniqueId())) return;

        // Cancel the swap so items aren't actually moved
        event.setCancelled(true);

        // The swap is cancelled before the cooldown check, so pressing the key during cooldown
        // still never moves items.
        triggerVacuumPunch(player);
    }

    private void triggerVacuumPunch(Player player) {
        UUID id = player.getUniqueId();

        // ── Cooldown ──────────────────────────────────────────────────────────
        if (manager.isVacuumCooldown(id)) {
            // The cooldown is checked and started before any effect, so a second press within 5 s
            // only gets this message.
            player.sendMessage("§cVacuum Punch on cooldown: §f"
                    + manager.getVacuumCooldownSeconds(id) + "s remaining.");
            return;
        }
        manager.startVacuumCooldown(id, VACUUM_COOLDOWN);

        // ── Strike location: fixed where the punch was triggered ──────────────
        Location loc = player.getLocation().add(0, 1, 0);
        // The strike point above is captured once and reused for the uppercut effects even if the
        // player moves during the pull, while entity searches use the player's live position.
        World w = player.getWorld();

        // Instantly remove water/lava/fire in radius (no blocksplash, just vanish)
        Location ploc = player.getLocation();
        // Scans a cube of side 2r+1 = 15 around the player's block and keeps offsets inside the
        // radius sphere: (7,0,0) gives 49 and is cleared, (5,5,0) gives 50 and is skipped. All of
        // up to 3375 lookups run in this one tick.
        int r = (int) Math.ceil(VACUUM_PULL_RADIUS);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx*dx + dy*dy + dz*dz > VACUUM_PULL_RADIUS * VACUUM_PULL_RADIUS) continue;
                    Block b = w.getBlockAt(
                            ploc.getBlockX() + dx, ploc.getBlockY() + dy, ploc.getBlockZ() + dz);
                    if (b.getType() == Material.WATER || b.getType() == Material.LAVA
                            || b.getType() == Material.FIRE || b.getType() == Material.SOUL_FIRE) {
                        // Water and lava blocks in range, source or flowing, become air;
                        // waterlogged blocks have another type and are not matched.
                        b.setType(Material.AIR);
                    }
                }
            }
        }

        // ── Explosion sounds immediately ──────────────────────────────────────
        w.playSound(loc, Sound.ENTITY_ELDER_GUARDIAN_CURSE,  1.2f, 0.6f);
        w.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE,       0.8f, 0.3f);
        w.spawnParticle(Particle.REVERSE_PORTAL, loc, 40, 2, 1, 2, 0.15);

        // ── Pull entities IN over 8 ticks, then blast ─────────────────────────
        new BukkitRunnable() {
            // Counts runs of this timer; it is the only state the runnable keeps between ticks.
            int tick = 0;

            @Override
            public void run() {
                Player p = plugin.getServer().getPlayer(id);
                // A player who has gone offline ends the task without a blast; otherwise, after
                // VACUUM_PULL_TICKS runs, the uppercut fires once and the timer cancels.
                if (p == null || !p.isOnline() || tick >= VACUUM_PULL_TICKS) {
                    // ── Blast — massive upward velocity ───────────────────────
                    if (p != null && p.isOnline()) doUppercut(p, loc);
                    cancel();
                    return;
                }

                // Pull entities toward player
                for (Entity entity : p.getWorld().getNearbyEntities(
                        p.getLocation(), VACUUM_PULL_RADIUS, VACUUM_PULL_RADIUS, VACUUM_PULL_RADIUS)) {
                    if (!(entity instanceof LivingEntity le) || entity.equals(p)) continue;
                    // Aims at chest height, one block above the player's feet. Speed is 0.35 per
                    // block of distance, capped at 1.0: an entity 2 blocks away gets 0.7, one 5
                    // blocks away gets 1.0. Entities within 0.5 are left alone, which also avoids
                    // normalizing a near-zero vector.
                    Vector pull = p.getLocation().add(0, 1, 0).toVector()
                            .subtract(entity.getLocation().toVector());
                    double dist = pull.length();
                    if (dist < 0.5) continue;
                    pull.normalize().multiply(Math.min(dist * 0.35, 1.0));
                    le.setVelocity(pull);
                }

                // Shrinking spiral particles around player as they charge
                double angle = tick * Math.PI / 3.0;
                // Three arms 2.094 rad (about 120°) apart rotate π/3 per tick while the radius
                // shrinks linearly: 7.0 at tick 0, 3.5 at tick 4, 0.875 at tick 7.
                for (int i = 0; i < 3; i++) {
                    double r2 = VACUUM_PULL_RADIUS * (1.0 - (double) tick / VACUUM_PULL_TICKS);
                    double px = Math.cos(angle + i * 2.094) * r2;
                    double pz = Math.sin(angle + i * 2.094) * r2;
                    p.getWorld().spawnParticle(Particle.REVERSE_PORTAL,
                            p.getLocation().add(px, 1, pz), 2, 0.1, 0.2, 0.1, 0.05);
                }

                tick++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Runs once after the pull. Effects play at the fixed strike point, but targets are found in
     * the same 7-block box around the player's current location.
     */
    private void doUppercut(Player player, Location strikeLoc) {
        World w = player.getWorld();

        // Impact explosion
        w.playSound(strikeLoc, Sound.ENTITY_IRON_GOLEM_ATTACK,      2.0f, 0.5f);
        w.playSound(strikeLoc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.5f, 0.8f);
        w.spawnParticle(Particle.EXPLOSION_EMITTER, strikeLoc, 2, 0.3, 0, 0.3, 0);
        w.spawnParticle(Particle.CRIT, strikeLoc, 30, 0.5, 0.5, 0.5, 0.8);

        // Catapult every living entity in radius: damage + straight up
        for (Entity entity : player.getWorld().getNearbyEntities(
                player.getLocation(), VACUUM_PULL_RADIUS, VACUUM_PULL_RADIUS, VACUUM_PULL_RADIUS)) {
            if (!(entity instanceof LivingEntity le) || entity.equals(player)) continue;

            // Deal big damage
            le.damage(VACUUM_DAMAGE, player);

            // If still alive, shoot straight up
            if (le.getHealth() > 0 && !le.isDead()) {
                // Only entities that survived the damage are launched; the upward velocity
                // replaces their current one, so leftover pull momentum is discarded.
                le.setVelocity(new Vector(0, VACUUM_UPPERCUT_VEL, 0));
                w.spawnParticle(Particle.SWEEP_ATTACK,
                        le.getLocation().add(0, 1, 0), 5, 0.3, 0.2, 0.3, 0);
            }
        }

        player.sendMessage("§4§lVACUUM PUNCH! §7(5s cooldown)");
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  AQUAMAN — underwater breathing, fire resistance near lava
    // ═══════════════════════════════════════════════════════════════════════
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!manager.isGrandRegent(player.getUniqueId())) return;

        // The block at eye level decides underwater, so wading does not count; the lava check runs
        // on every move either way.
        Material eyeBlock = player.getWorld().getBlockAt(player.getEyeLocation()).getType();
        boolean underwater = eyeBlock == Material.WATER;
        boolean nearLava   = isNearLava(player);

        // Air is refilled and the hidden 40-tick (2 s) effect re-added on each qualifying move, so
        // both lapse about 2 s after the last one.
        if (underwater) {
            // Fill air supply so it never drains
            player.setRemainingAir(player.getMaximumAir());
            // Keep Water Breathing alive
            player.addPotionEffect(new PotionEffect(
                    PotionEffectType.WATER_BREATHING, 40, 0, false, false, false));
        }

        if (nearLava) {
            // Fire resistance covers lava too, keep it topped up
            player.addPotionEffect(new PotionEffect(
                    PotionEffectType.FIRE_RESISTANCE, 40, 0, false, false, false));
        }
    }

    /**
     * Checks a 3×3 column from one block below the feet to four above, 54 blocks, returning on the
     * first lava found.
     */
    private boolean isNearLava(Player player) {
        Location loc = player.getLocation();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 4; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (loc.getWorld().getBlockAt(
                            loc.getBlockX()+dx, loc.getBlockY()+dy, loc.getBlockZ()+dz)
                            .getType() == Material.LAVA) return true;
                }
            }
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  IMMOVABLE — fall damage immunity + configurable general damage reduction
    // ═══════════════════════════════════════════════════════════════════════
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Runs at HIGH and skips events already cancelled, so lower-priority handlers see the full
        // damage and MONITOR handlers see the reduced amount.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!manager.isGrandRegent(player.getUniqueId())) return;

        FileConfiguration config = plugin.getConfig();
        EntityDamageEvent.DamageCause cause = event.getCause();

        // ── Fall damage = completely immune, no matter how high ───────────────
        if (config.getBoolean("fall-damage-immunity", true)
                && cause == EntityDamageEvent.DamageCause.FALL) {
            // With fall-damage-immunity set to false, fall damage is not cancelled and continues
            // to the reduction below like any other cause.
            event.setCancelled(true);

            // Landing thud: explosion particle at feet
            Location loc = player.getLocation();
            player.getWorld().playSound(loc, Sound.ENTITY_PLAYER_BIG_FALL, 1.0f, 0.6f);
            player.getWorld().spawnParticle(Particle.EXPLOSION, loc, 3, 0.3, 0, 0.3, 0);
            return;
        }

        // ── Damage reduction on all other sources (except void / kill / suicide) ─
        if (cause == EntityDamageEvent.DamageCause.VOID
                || cause == EntityDamageEvent.DamageCause.KILL
                || cause == EntityDamageEvent.DamageCause.SUICIDE) return;

        // Void, kill and suicide damage have already returned unchanged. With the default 0.55, 10
        // damage becomes 4.5; a reduction above 1.0 gives a negative product that the max clamps
        // to 0, and a negative reduction raises damage.
        double reduction = config.getDouble("damage-reduction", 0.55);
        double reduced   = event.getDamage() * (1.0 - reduction);
        event.setDamage(Math.max(reduced, 0));
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  STRENGTH — hit particles and sound on every hit
    // ═══════════════════════════════════════════════════════════════════════
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // At MONITOR with ignoreCancelled this only adds effects for hits that went through and
        // never changes the damage; punch and destruction damage dealt with the player as source
        // trigger it too.
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!manager.isGrandRegent(attacker.getUniqueId())) return;

        Location loc = event.getEntity().getLocation().add(0, 1, 0);
        attacker.getWorld().spawnParticle(Particle.CRIT, loc, 20, 0.4, 0.4, 0.4, 0.8);
        attacker.getWorld().playSound(loc, Sound.ENTITY_IRON_GOLEM_ATTACK, 1.0f, 0.7f);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  DESTRUCTION — while flying and sprinting, break blocks ahead
    // ═══════════════════════════════════════════════════════════════════════
    public void startDestructionTask(Player player) {
        // destructionTaskActive is the only guard against duplicate timers; an id stays in it
        // until its own task removes it on stopping.
        UUID id = player.getUniqueId();
        if (destructionTaskActive.contains(id)) return;
        destructionTaskActive.add(id);

        new BukkitRunnable() {
            @Override
            public void run() {
                Player p = plugin.getServer().getPlayer(id);
                // The task stops itself and frees the id when the player is offline or no longer a
                // Grand Regent, so a later join or respawn can start a fresh one.
                if (p == null || !p.isOnline() || !manager.isGrandRegent(id)) {
                    destructionTaskActive.remove(id);
                    cancel();
                    return;
                }

                // Only run while actually flying + sprinting
                if (!p.isFlying() || !p.isSprinting()) return;

                // The full look direction is used, pitch included, so looking down while flying
                // aims the sweep downward.
                Vector dir  = p.getLocation().getDirection().normalize();
                Location center = p.getLocation().add(0, 0.9, 0);

                // Sweep a 3-wide, 6-high slab at 3 depths ahead
                for (double reach = 0.8; reach <= 2.5; reach += 0.8) {
                    // reach takes 0.8, 1.6 and 2.4 (the next step, 3.2, passes 2.5), giving three
                    // slices ahead of a point 0.9 above the feet.
                    Location ahead = center.clone().add(dir.clone().multiply(reach));

                    // Horizontal direction perpendicular to movement
                    Vector perp = new Vector(-dir.getZ(), 0, dir.getX()).normalize();

                    // Each slice covers six heights, from one below to four above the centre, and
                    // three sideways offsets along perp: up to 54 block checks per run. Slices can
                    // overlap on one block, which is air by its second visit and skipped.
                    for (int dy = -1; dy <= 4; dy++) {
                        for (int side = -1; side <= 1; side++) {
                            Location blockLoc = ahead.clone()
                                    .add(0, dy, 0)
                                    .add(perp.clone().multiply(side));
                            Block block = blockLoc.getBlock();

                            if (block.getType().isAir()) continue;
                            if (INDESTRUCTIBLE.contains(block.getType())) continue;
                            // Besides air and the listed materials, non-solid blocks such as
                            // plants and fluids are also left intact.
                            if (!block.getType().isSolid()) continue;

                            // Visual + audio feedback
                            BlockData bd = block.getBlockData();
                            Location bCenter = block.getLocation().add(0.5, 0.5, 0.5);
                            p.getWorld().spawnParticle(Particle.BLOCK, bCenter, 10,
                                    0.3, 0.3, 0.3, 0.1, bd);
                            p.getWorld().playSound(bCenter,
                                    Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.5f, 1.6f);

                            // breakNaturally keeps the block drops
                            block.breakNaturally();
                        }
                    }
                }

                // Damage + knockback for entities directly in path
                for (Entity entity : p.getWorld().getNearbyEntities(
                        p.getLocation().add(dir.clone().multiply(1.5)), 2, 2, 2)) {
                    // Living entities in a 2-block box around a point 1.5 ahead take 6 damage and
                    // get velocity 1.5 along the look direction plus 0.4 up, on every run while
                    // flying and sprinting: up to ten times a second at 20 ticks per second.
                    if (!(entity instanceof LivingEntity le) || entity.equals(p)) continue;
                    le.damage(6.0, p);
                    le.setVelocity(
                            dir.clone().multiply(1.5).add(new Vector(0, 0.4, 0)));
                }
            }
        }.runTaskTimer(plugin, 0L, 2L); // every 2 ticks
    }
}
