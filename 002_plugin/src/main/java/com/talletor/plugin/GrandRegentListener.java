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
 * GrandRegentListener — all Grand Regent-specific abilities:
 * <ul>
 *   <li>Water Breathing and full air while the head is underwater</li>
 *   <li>Fire Resistance when lava is nearby</li>
 *   <li>Configurable damage reduction + fall damage immunity</li>
 *   <li>Vacuum Punch on the swap-hands key</li>
 *   <li>Hit particles and sound when striking</li>
 *   <li>Block-breaking destruction aura while sprint-flying</li>
 * </ul>
 *
 * NOTE: Flight and sprint-boost fly speed are handled by FlightListener which
 * checks isFlyer() — Grand Regents are flyers, so they get those automatically
 * via FlightListener. This listener handles the Grand Regent specific layers
 * on top of that.
 */
public class GrandRegentListener implements Listener {

    private final TalletorPlugin plugin;
    private final GrandRegentManager manager;

    // Players that currently have a running destruction task
    private final Set<UUID> destructionTaskActive = new HashSet<>();

    // Materials the destruction task will not break
    private static final Set<Material> INDESTRUCTIBLE = Set.of(
        Material.BEDROCK, Material.END_PORTAL,
        Material.END_PORTAL_FRAME, Material.NETHER_PORTAL,
        Material.BARRIER, Material.COMMAND_BLOCK,
        Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK,
        Material.STRUCTURE_BLOCK, Material.JIGSAW
    );

    /** Radius within which entities are sucked toward the GR during Vacuum Punch. */
    private static final double VACUUM_PULL_RADIUS      = 7.0;
    /** AoE damage dealt to every nearby entity on strike. */
    private static final double VACUUM_DAMAGE            = 18.0;
    /** Upward velocity applied to every hit entity. */
    private static final double VACUUM_UPPERCUT_VEL      = 1.8;
    /** Cooldown in seconds between Vacuum Punches. */
    private static final int    VACUUM_COOLDOWN          = 5;
    /** Ticks over which the vacuum pull phase runs (8 ticks = 0.4 s). */
    private static final int    VACUUM_PULL_TICKS        = 8;

    public GrandRegentListener(TalletorPlugin plugin, GrandRegentManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Join / respawn — reapply powers and start destruction task
    // ──────────────────────────────────────────────────────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (manager.isGrandRegent(player.getUniqueId())) {
            // Runs two ticks later, so the powers go on after the join has finished. If the player
            // left in the meantime, the destruction task ends itself on its first run.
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
            // Same two-tick delay as on join.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                GrandRegentPowers.applyPowers(player);
                startDestructionTask(player);
            }, 2L);
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 1. F key (PlayerSwapHandItemsEvent) triggers Vacuum Punch
    // ──────────────────────────────────────────────────────────────────────────

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!manager.isGrandRegent(player.getUniqueId())) return;
        // ── Cancel the actual hand swap ───────────────────────────────────────
        event.setCancelled(true);
        // The swap is cancelled even while the punch is on cooldown, so the swap-hands key never
        // swaps items for a Grand Regent.
        triggerVacuumPunch(player);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 2. VACUUM PUNCH
    //
    // Phase A — Vacuum Pull (~8 ticks / 0.4 s)
    //   Every tick all living entities (other than the caster) within
    //   VACUUM_PULL_RADIUS are given a velocity toward the caster scaled by
    //   their distance — creating a gravitational draw effect.
    //
    // Phase B — Uppercut Strike
    //   After the pull window ends a single AoE fires:
    //     • VACUUM_DAMAGE to every nearby living entity
    //     • VACUUM_UPPERCUT_VEL applied straight upward to every entity that
    //       survives (knock-up / "uppercut" feel)
    //     • Explosion VFX + iron-golem slam + lightning crack SFX
    //
    // Cooldown: VACUUM_COOLDOWN seconds, chat message while on cooldown.
    // ──────────────────────────────────────────────────────────────────────────

    private void triggerVacuumPunch(Player player) {
        UUID id = player.getUniqueId();

        if (manager.isVacuumCooldown(id)) {
            player.sendMessage("§cVacuum Punch on cooldown: §f"
                    + manager.getVacuumCooldownSeconds(id) + "s remaining.");
            return;
        }

        // The cooldown starts before the pull, so pressing the key again during the 0.4 s pull is
        // rejected rather than stacking a second punch.
        manager.startVacuumCooldown(id, VACUUM_COOLDOWN);

        // ── Opening charge FX ─────────────────────────────────────────────────
        Location loc = player.getLocation().add(0, 1, 0);
        World w = player.getWorld();
        w.playSound(loc, Sound.ENTITY_ELDER_GUARDIAN_CURSE, 1.2f, 0.6f);
        w.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 0.3f);
        w.spawnParticle(Particle.REVERSE_PORTAL, loc, 40, 2.0, 1.0, 2.0, 0.15);

        // ── Phase A: vacuum pull over VACUUM_PULL_TICKS ticks ─────────────────
        new BukkitRunnable() {
            int tick = 0;

            @Override
            public void run() {
                Player p = plugin.getServer().getPlayer(id);
                // The run where tick equals VACUUM_PULL_TICKS is the strike, so the pull covers
                // ticks 0–7 and the uppercut lands on the ninth run. A caster who goes offline
                // ends the task without striking.
                if (p == null || !p.isOnline() || tick >= VACUUM_PULL_TICKS) {
                    // Pull finished: strike if the caster is still online
                    if (p != null && p.isOnline()) {
                        // loc is where the caster stood when the punch was triggered. The strike
                        // effects play there, while doUppercut looks for targets around the
                        // caster's current position.
                        doUppercut(p, loc);
                    }
                    cancel();
                    return;
                }

                // Pull every living entity in range except the caster
                for (Entity entity :
                        p.getWorld().getNearbyEntities(p.getLocation(),
                                VACUUM_PULL_RADIUS, VACUUM_PULL_RADIUS, VACUUM_PULL_RADIUS)) {

                    if (!(entity instanceof LivingEntity le)) continue;
                    if (entity.equals(p)) continue;

                    // Vector from entity toward the caster
                    Vector pull = p.getLocation().add(0, 1, 0).toVector()
                            .subtract(entity.getLocation().toVector());
                    // The pull aims at the caster's chest height (+1), not the feet.
                    double dist = pull.length();
                    if (dist < 0.5) continue; // already on top of caster

                    // Strength grows with distance, capped at 1.0
                    double strength = Math.min(dist * 0.35, 1.0);
                    // Example: at distance 2 the pull is 0.7, and from about 2.86 blocks out it is
                    // held at 1.0. Entities closer than 0.5 are skipped above, which also avoids
                    // normalizing a near-zero vector.
                    le.setVelocity(pull.normalize().multiply(strength));
                }

                // Ambient swirl particles around the GR while pulling
                double angle = tick * (Math.PI / 3.0);
                for (int i = 0; i < 3; i++) {
                    // The ring shrinks linearly toward the caster: radius 7.0 at tick 0, 3.5 at
                    // tick 4.
                    double r = VACUUM_PULL_RADIUS * (1.0 - (double) tick / VACUUM_PULL_TICKS);
                    // 2.094 is roughly 2π/3, which places the three points 120° apart. The angle
                    // advances 60° per tick.
                    double px = Math.cos(angle + i * 2.094) * r;
                    double pz = Math.sin(angle + i * 2.094) * r;
                    p.getWorld().spawnParticle(Particle.REVERSE_PORTAL,
                            p.getLocation().add(px, 1.0, pz), 2, 0.1, 0.2, 0.1, 0.05);
                }

                tick++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Phase B of Vacuum Punch: the uppercut strike.
     * Deals AoE damage and launches every nearby entity upward.
     */
    private void doUppercut(Player player, Location strikeLoc) {
        World w = player.getWorld();

        // Strike SFX + initial burst
        w.playSound(strikeLoc, Sound.ENTITY_IRON_GOLEM_ATTACK, 2.0f, 0.5f);
        w.playSound(strikeLoc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.5f, 0.8f);
        w.spawnParticle(Particle.EXPLOSION_EMITTER, strikeLoc, 2, 0.3, 0, 0.3, 0);
        w.spawnParticle(Particle.CRIT, strikeLoc, 30, 0.5, 0.5, 0.5, 0.8);

        for (Entity entity :
                player.getWorld().getNearbyEntities(player.getLocation(),
                        VACUUM_PULL_RADIUS, VACUUM_PULL_RADIUS, VACUUM_PULL_RADIUS)) {
            if (entity instanceof LivingEntity le && !entity.equals(player)) {
                // Damage
                double hp = le.getHealth();
                // Every living entity in range except the caster is hit, other players included.
                // Health is read after the damage, so only survivors get launched.
                le.damage(VACUUM_DAMAGE, player);

                // Only apply velocity if the entity didn't die from the hit
                if (le.getHealth() > 0 && !le.isDead()) {
                    // Launch straight up — uppercut feel
                    le.setVelocity(new Vector(0, VACUUM_UPPERCUT_VEL, 0));

                    // Per-entity hit particle
                    w.spawnParticle(Particle.SWEEP_ATTACK,
                            le.getLocation().add(0, 1, 0), 5, 0.3, 0.2, 0.3, 0);
                }
            }
        }

        player.sendMessage("§4§lVACUUM PUNCH! §7(" + VACUUM_COOLDOWN + "s cooldown)");
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 3. UNDERWATER + LAVA immunity — per-move check
    // ──────────────────────────────────────────────────────────────────────────

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!manager.isGrandRegent(player.getUniqueId())) return;

        // Eye block in water → refill air and refresh Water Breathing
        boolean underwater = player.getWorld().getBlockAt(player.getEyeLocation()).getType()
                == Material.WATER;

        // Check blocks in an 3×3×4 box beneath / around the player for lava
        boolean nearLava = isNearLava(player);

        if (underwater) {
            player.setRemainingAir(player.getMaximumAir());
            // Effects last 40 ticks (2 s) and are refreshed on each move. They lapse about 2 s
            // after the player stops moving or leaves the water or lava.
            player.addPotionEffect(new PotionEffect(PotionEffectType.WATER_BREATHING, 40, 0, false, false, false));
        }

        if (nearLava) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 40, 0, false, false, false));
        }
    }

    private boolean isNearLava(Player player) {
        Location loc = player.getLocation();
        // Scans a 3×3 column from one block below the feet to two above (dy −1..2), 36 blocks on
        // every move event.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (loc.getWorld().getBlockAt(
                            loc.getBlockX() + dx,
                            loc.getBlockY() + dy,
                            loc.getBlockZ() + dz)
                            .getType() == Material.LAVA) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 4. Damage — configurable reduction for all damage except void / kill / suicide
    //    Fall damage is cancelled outright when fall-damage-immunity is enabled.
    // ──────────────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // HIGH priority with ignoreCancelled: this runs after lower-priority handlers and skips
        // damage that is already cancelled.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!manager.isGrandRegent(player.getUniqueId())) return;

        FileConfiguration config = plugin.getConfig();
        EntityDamageEvent.DamageCause cause = event.getCause();

        // Fall damage cancelled outright — and trigger ground slam VFX
        if (config.getBoolean("fall-damage-immunity", true)
                && cause == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
            // Ground slam landing effect
            Location loc = player.getLocation();
            player.getWorld().playSound(loc, Sound.ENTITY_PLAYER_BIG_FALL, 1.0f, 0.6f);
            player.getWorld().spawnParticle(Particle.EXPLOSION, loc, 3, 0.3, 0, 0.3, 0);
            return;
        }

        // Bypass void / command-kill / suicide
        if (cause == EntityDamageEvent.DamageCause.VOID
                || cause == EntityDamageEvent.DamageCause.KILL
                || cause == EntityDamageEvent.DamageCause.SUICIDE) return;

        double reduction = config.getDouble("damage-reduction", 0.55);
        // Example: 0.55 turns 10 damage into 4.5. The max keeps a reduction above 1.0 from
        // producing negative damage. A negative reduction increases the damage.
        event.setDamage(Math.max(event.getDamage() * (1.0 - reduction), 0));
    }

    // Hit effects when a Grand Regent strikes an entity
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Runs at MONITOR with ignoreCancelled, so the effects play only for hits that went
        // through, after every other handler has decided.
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!manager.isGrandRegent(attacker.getUniqueId())) return;

        Location loc = event.getEntity().getLocation().add(0, 1, 0);
        attacker.getWorld().spawnParticle(Particle.CRIT, loc, 20, 0.4, 0.4, 0.4, 0.8);
        attacker.getWorld().playSound(loc, Sound.ENTITY_IRON_GOLEM_ATTACK, 1.0f, 0.7f);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 5. Destruction aura while sprint-flying
    // ──────────────────────────────────────────────────────────────────────────

    public void startDestructionTask(Player player) {
        UUID id = player.getUniqueId();
        // Join, respawn and /grandregent can all call this, and the set keeps a single task per
        // player. The entry is cleared when the task ends, so a later call starts a fresh one.
        if (destructionTaskActive.contains(id)) return;
        destructionTaskActive.add(id);

        new BukkitRunnable() {
            @Override
            public void run() {
                Player p = plugin.getServer().getPlayer(id);
                if (p == null || !p.isOnline() || !manager.isGrandRegent(id)) {
                    destructionTaskActive.remove(id);
                    cancel();
                    return;
                }
                // The task is not cancelled when the player stops sprint-flying. It idles and
                // checks again every 2 ticks.
                if (!p.isFlying() || !p.isSprinting()) return;

                // Break blocks ahead of the GR in their look direction
                Vector dir = p.getLocation().getDirection().normalize();
                Location center = p.getLocation().add(0, 0.9, 0);

                // Fan out in front: centre row + left/right offset rows
                for (double reach = 0.8; reach <= 2.5; reach += 0.8) {
                    Location ahead = center.clone().add(dir.clone().multiply(reach));

                    Vector perp = new Vector(-dir.getZ(), 0, dir.getX()).normalize(); // horizontal right
                    for (int dy = -1; dy <= 2; dy++) {
                        for (int side = -1; side <= 1; side++) {
                            Location blockLoc = ahead.clone()
                                    .add(0, dy, 0)
                                    .add(perp.clone().multiply(side));
                            Block block = blockLoc.getBlock();

                            if (block.getType().isAir()) continue;
                            if (INDESTRUCTIBLE.contains(block.getType())) continue;
                            // Liquids and non-solid blocks such as plants and torches are left in
                            // place. Air is checked first because it is the common case.
                            if (!block.getType().isSolid()) continue;

                            BlockData bd = block.getBlockData();
                            Location bCenter = block.getLocation().add(0.5, 0.5, 0.5);
                            // Destruction particles
                            p.getWorld().spawnParticle(Particle.BLOCK, bCenter, 10, 0.3, 0.3, 0.3, 0.1, bd);
                            // Quiet impact crunch per block
                            p.getWorld().playSound(bCenter, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.5f, 1.6f);
                            // breakNaturally drops the block's items as if it had been mined.
                            block.breakNaturally();
                        }
                    }
                }

                // Knock + hurt any mobs directly ahead
                Location hitCenter = p.getLocation().add(dir.clone().multiply(1.5));
                for (Entity entity : p.getWorld().getNearbyEntities(hitCenter, 2.0, 2.0, 2.0)) {
                    if (entity instanceof LivingEntity le && !entity.equals(p)) {
                        // Entities in a 2-block box centred 1.5 blocks ahead take 6 damage and are
                        // knocked along the look direction on every run, that is every 2 ticks.
                        le.damage(6.0, p);
                        le.setVelocity(dir.clone().multiply(1.5).add(new Vector(0, 0.4, 0)));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L); // every 2 ticks
    }

}
