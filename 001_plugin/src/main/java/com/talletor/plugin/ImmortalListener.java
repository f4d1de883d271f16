/*
 * Gives players marked immortal in ImmortalManager a set of stage-based powers, where the stage (0
 * to 5) read from the manager picks dash damage and cooldown, damage reduction, fly speed and
 * block breaking. Damage taken is reduced and then re-checked one tick later; holding 5 HP or less
 * for 60 ticks raises the stage by one with a full heal, while respawning drops any stage above 1
 * back to 1. A stage-0 player has one lethal hit cancelled, which moves them to stage 1. The dash
 * and the sprint-flight destruction run as repeating BukkitRunnable tasks, and
 * destructionTaskActive keeps at most one destruction task per player.
 */
package com.talletor.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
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
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class ImmortalListener implements Listener {

    /**
     * Source of the config and the scheduler, and of the player data manager that onRespawn saves
     * through.
     */
    private final TalletorPlugin plugin;
    private final ImmortalManager manager;

    // ── Indestructible blocks ────────────────────────────────────────────
    private static final Set<Material> INDESTRUCTIBLE = Set.of(
            Material.BEDROCK, Material.END_PORTAL, Material.END_PORTAL_FRAME,
            Material.NETHER_PORTAL, Material.BARRIER,
            Material.COMMAND_BLOCK, Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK,
            Material.STRUCTURE_BLOCK, Material.JIGSAW
    );

    // ── Dash ─────────────────────────────────────────────────────────────
    private static final double DASH_VELOCITY = 4.0;
    private static final int DASH_DURATION = 20; // max ticks a dash lasts

    private final Map<UUID, Integer> dashingPlayers = new HashMap<>(); // uuid → stage of the active dash
    /**
     * UUIDs with a running destruction task; added by startDestructionTask and removed only by
     * that task when it cancels itself, so a player who logs out frees the slot on the task's next
     * run.
     */
    private final Set<UUID> destructionTaskActive = new HashSet<>();

    // ── Near death ────────────────────────────────────────────────────────
    private static final double NEAR_DEATH_HP = 5.0;

    public ImmortalListener(TalletorPlugin plugin, ImmortalManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    // ═════════════════════════════════════════════════════════════════════
    // Join / Respawn
    // ═════════════════════════════════════════════════════════════════════

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        if (!manager.isImmortal(p.getUniqueId())) return;

        // Deferred by two ticks; stage 2 or higher restarts the destruction task because any
        // earlier one cancels itself once the player is offline.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            ImmortalPowers.applyPowers(p);
            int stage = manager.getRejuvStage(p.getUniqueId());
            if (stage >= 2) startDestructionTask(p);
        }, 2L);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player p = event.getPlayer();
        if (!manager.isImmortal(p.getUniqueId())) return;

        // Death resets stage to 1
        UUID id = p.getUniqueId();
        // Only stages above 1 are reset, so a stage-0 or stage-1 player keeps their stage,
        // near-death flag and dash cooldown through death.
        int curr = manager.getRejuvStage(id);
        if (curr > 1) {
            manager.setRejuvStage(id, 1);
            manager.clearNearDeath(id);
            manager.clearDashCooldown(id);
        }

        // Runs two ticks after the event, reads the stage again and reapplies the matching powers,
        // then persists the player's data.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            int stage = manager.getRejuvStage(id);
            ImmortalPowers.applyForStage(p, stage);
            p.sendMessage("§6Your Immortal stage was reset to §lStage 1§6 due to death.");
            plugin.getPlayerDataManager().save(id);
        }, 2L);
    }

    // ═════════════════════════════════════════════════════════════════════
    // Dash  — triggered by the swap-hands key
    // ═════════════════════════════════════════════════════════════════════

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!manager.isImmortal(player.getUniqueId())) return;

        // Cancelled for every immortal player, including stage 0, so the swap-hands key never
        // swaps items for them and serves only as the dash trigger.
        event.setCancelled(true);

        int stage = manager.getRejuvStage(player.getUniqueId());
        if (stage == 0) {
            player.sendMessage("§cYou have no powers yet. Die to rejuvenate.");
            return;
        }

        triggerDash(player, stage);
    }

    private void triggerDash(Player player, int stage) {
        UUID id = player.getUniqueId();

        // Stage 5 ignores the cooldown entirely; stages 1 to 4 are refused while an earlier
        // cooldown is still running.
        if (stage < 5 && manager.isDashCooldown(id)) {
            player.sendMessage("§cDash on cooldown: §f" + manager.getDashCooldownSeconds(id) + "s remaining.");
            return;
        }

        // For example stage 3 gives 30 damage per entity hit and a 2 second cooldown; a stage
        // outside 1 to 5 falls back to 20 damage and no cooldown.
        double dashDamage = switch (stage) {
            case 1 -> 20.0;
            case 2, 3, 4 -> 30.0;
            case 5 -> 40.0;
            default -> 20.0;
        };
        int cooldownSecs = switch (stage) {
            case 1 -> 3;
            case 2 -> 2;
            case 3 -> 2;
            case 4 -> 1;
            default -> 0;
        };
        // Stage 5 maps to 0 seconds, so no cooldown entry is stored for it.
        if (cooldownSecs > 0) manager.startDashCooldown(id, cooldownSecs);

        World w = player.getWorld();
        Location start = player.getLocation().clone();
        Vector direction = player.getLocation().getDirection().normalize();

        // Pre-dash effects
        w.playSound(start, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.6f);
        w.playSound(start, Sound.ENTITY_WIND_CHARGE_WIND_BURST, 1.0f, 1.0f);

        // Flight is allowed but not engaged, so the player is carried by the launch velocity; the
        // task sets allowFlight again when the dash ends.
        player.setAllowFlight(true);
        player.setFlying(false);
        // The normalized look vector scaled by 4.0 launches the player at 4 blocks per tick in the
        // direction they face, including straight up or down.
        player.setVelocity(direction.multiply(DASH_VELOCITY));
        dashingPlayers.put(id, stage);

        new BukkitRunnable() {
            int ticks = 0;
            // Per-dash set, so each living entity is damaged at most once per dash however many
            // ticks it stays in range.
            final Set<UUID> alreadyHit = new HashSet<>();

            @Override
            public void run() {
                // Counted before the checks, so the body runs on ticks 1 to 20 and the task ends
                // on tick 21.
                ticks++;
                Player p = plugin.getServer().getPlayer(id);
                if (p == null || !p.isOnline() || ticks > DASH_DURATION) {
                    dashingPlayers.remove(id);
                    if (p != null && p.isOnline()) p.setAllowFlight(true);
                    cancel();
                    return;
                }

                // Stop dash when hitting a wall (velocity drops to near zero)
                if (p.getVelocity().lengthSquared() < 0.5 && ticks > 3) {
                    // Reached when squared speed drops below 0.5, about 0.71 blocks per tick, from
                    // tick 4 onward; ticks 1 to 3 are exempt from this check.
                    dashingPlayers.remove(id);
                    p.setAllowFlight(true);
                    cancel();
                    return;
                }

                Location pos = p.getLocation();
                // Hits, knockback and block breaking follow the current motion direction; the
                // original look direction is used only when velocity is exactly zero, since a zero
                // vector cannot be normalized into a direction.
                Vector vel = (p.getVelocity().lengthSquared() > 0 ? p.getVelocity().clone() : direction.clone()).normalize();

                // Hit-boxes
                double hitRadius = 2.0;
                // Candidates come from a box reaching 2 blocks each way from the player's feet;
                // damage is credited to the player and applied before the knockback velocity is
                // set.
                for (Entity entity : p.getWorld().getNearbyEntities(pos, hitRadius, hitRadius, hitRadius)) {
                    if (!(entity instanceof LivingEntity le)) continue;
                    if (entity.equals(p) || alreadyHit.contains(entity.getUniqueId())) continue;
                    // Close range check
                    if (pos.distance(entity.getLocation()) > 5.0) continue;

                    alreadyHit.add(entity.getUniqueId());
                    le.damage(dashDamage, p);
                    // Velocity knockback in dash direction
                    le.setVelocity(vel.clone().multiply(1.8).add(new Vector(0, 0.3, 0)));

                    // Visuals
                    w.playSound(pos, Sound.ENTITY_IRON_GOLEM_ATTACK, 2.0f, 0.7f);
                    w.spawnParticle(Particle.EXPLOSION_EMITTER, pos, 1, 0, 0, 0, 0);
                    w.spawnParticle(Particle.CRIT, pos, 20, 0.5, 0.5, 0.5, 0.5);
                }

                // Block destruction during dash (stage 2+)
                if (stage >= 2) {
                    // Rotating the motion 90 degrees in the horizontal plane gives the sideways
                    // axis for the block sweep; it is zero when the dash is straight up or down,
                    // hence the yaw-based fallback.
                    Vector perp = new Vector(-vel.getZ(), 0, vel.getX());
                    // Straight up or down: the side of the player's facing
                    double yaw = Math.toRadians(pos.getYaw());
                    perp = perp.lengthSquared() > 0 ? perp.normalize() : new Vector(-Math.cos(yaw), 0, -Math.sin(yaw));
                    // Samples start 0.9 above the feet; reaches 0.5, 1.2 and 1.9 (the next, 2.6,
                    // exceeds 2.0), heights -1 to +2 and sideways offsets -2 to +2 give up to 60
                    // samples per tick, and a block hit by several samples breaks once since it is
                    // no longer solid afterwards.
                    Location center = pos.clone().add(0, 0.9, 0);
                    for (double reach = 0.5; reach <= 2.0; reach += 0.7) {
                        Location ahead = center.clone().add(vel.clone().multiply(reach));
                        for (int dy = -1; dy <= 2; dy++) {
                            for (int side = -2; side <= 2; side++) {
                                Block block = ahead.clone().add(0, dy, 0).add(perp.clone().multiply(side)).getBlock();
                                // Non-solid blocks such as air are passed over, and the listed
                                // indestructible materials are never broken.
                                if (!block.getType().isSolid()) continue;
                                if (INDESTRUCTIBLE.contains(block.getType())) continue;
                                BlockData bd = block.getBlockData();
                                w.spawnParticle(Particle.BLOCK, block.getLocation().add(0.5, 0.5, 0.5),
                                        8, 0.3, 0.3, 0.3, 0.05, bd);
                                w.playSound(block.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.5f, 1.8f);
                                block.breakNaturally();
                            }
                        }
                    }
                }

                // Motion trail
                w.spawnParticle(Particle.CLOUD, pos, 3, 0.2, 0.2, 0.2, 0.05);
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ═════════════════════════════════════════════════════════════════════
    // Fall immunity and per-stage damage reduction
    // ═════════════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGH)
    public void onDamage(EntityDamageEvent event) {
        // Runs at HIGH priority alongside onDeath; at stage 0 this handler changes nothing,
        // because fall immunity needs stage 1 and the stage-0 reduction is zero.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!manager.isImmortal(player.getUniqueId())) return;

        UUID id = player.getUniqueId();
        int stage = manager.getRejuvStage(id);

        // Fall damage is cancelled outright when the config key fall-damage-immunity is true or
        // absent, and that early return also skips the near-death check.
        EntityDamageEvent.DamageCause cause = event.getCause();

        // Fall damage immunity (config toggle)
        if (stage >= 1 && plugin.getConfig().getBoolean("fall-damage-immunity", true)
                && cause == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
            Location loc = player.getLocation();
            player.getWorld().playSound(loc, Sound.ENTITY_PLAYER_BIG_FALL, 1.0f, 0.6f);
            player.getWorld().spawnParticle(Particle.EXPLOSION, loc, 3, 0.3, 0, 0.3, 0);
            return;
        }

        // Void, kill and suicide damage are never reduced
        if (cause == EntityDamageEvent.DamageCause.VOID || cause == EntityDamageEvent.DamageCause.KILL
                || cause == EntityDamageEvent.DamageCause.SUICIDE) return;

        // Calculate reduction percentage
        double reduction = switch (stage) {
            case 1 -> 0.15;
            case 2 -> 0.25;
            case 3 -> 0.35;
            case 4 -> 0.45;
            case 5 -> 0.55;
            default -> 0.0;
        };
        // Stage 0 returns here, so stage-0 players never get a near-death check; void, kill and
        // suicide damage return earlier and skip it too.
        if (reduction == 0.0) return;

        // For example 10 damage at stage 3 becomes 10 × 0.65 = 6.5; the near-death check waits one
        // tick so it reads health after the reduced damage has been applied.
        event.setDamage(Math.max(event.getDamage() * (1.0 - reduction), 0.0));
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> checkNearDeath(player), 1L);
    }

    // ═════════════════════════════════════════════════════════════════════
    // Death-Protection  — True Rejuvenation 0 → 1
    // ═════════════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(EntityDamageEvent event) {
        // Handles damage rather than death, and only at stage 0: it predicts health after the
        // final damage and acts only when that would be 0 or less.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!manager.isImmortal(player.getUniqueId())) return;

        UUID id = player.getUniqueId();
        int stage = manager.getRejuvStage(id);
        if (stage != 0) return;

        double finalHp = player.getHealth() - event.getFinalDamage();
        if (finalHp > 0) return;

        // The first predicted lethal hit is cancelled and recorded; once used, later lethal hits
        // at stage 0 are left alone and the player dies normally.
        if (!manager.hasUsedDeathProtection(id)) {
            // FIRST DEATH → intercept, go to stage 1, full heal
            event.setCancelled(true);
            manager.markDeathProtectionUsed(id);

            // Health is set to 1 at once and raised to the full max-health attribute value a tick
            // later, together with stage 1 and its powers, if the player is still online.
            player.setHealth(1.0);
            player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING,
                    player.getLocation().add(0, 1, 0), 80, 0.5, 1.0, 0.5, 0.5);
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 1.0f, 1.0f);
            player.sendMessage("§6§lDEATH PROTECTION! §rRejuvenating...");

            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                manager.setRejuvStage(id, 1);
                ImmortalPowers.applyForStage(player, 1);

                AttributeInstance maxAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                if (maxAttr != null) player.setHealth(maxAttr.getValue());

                player.sendMessage("§6§lREJUVENATED to Stage 1!");
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.5f, 0.8f);
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.5f);
            }, 1L);
        }
        // After death protection used, normal death applies
    }

    // ═════════════════════════════════════════════════════════════════════
    // Near-death auto rejuvenation  (3 s @ ≤ 5 HP)
    // ═════════════════════════════════════════════════════════════════════

    private void checkNearDeath(Player player) {
        // Called only from onDamage one tick after reduced damage, so health is re-read only after
        // damage events.
        if (!player.isOnline() || player.isDead()) return;
        UUID id = player.getUniqueId();
        if (!manager.isImmortal(id)) return;
        int stage = manager.getRejuvStage(id);
        if (stage == 0) return;

        double hp = player.getHealth();
        // The first check at 5 HP or less records the start time and schedules rejuvenation 60
        // ticks later; checks while already flagged do not reschedule. A later check above 5 HP
        // clears the flag, which stops the pending rejuvenation because the delayed task requires
        // the flag to still be set.
        if (hp <= NEAR_DEATH_HP && !manager.isNearDeath(id)) {
            manager.setNearDeath(id);
            player.sendActionBar(Component.text("§c§lNEAR DEATH — Rejuvenating..."));
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline() || player.isDead()) return;
                if (!manager.isNearDeath(id)) return;
                if (!manager.isImmortal(id)) return;
                triggerRejuvenation(player);
            }, 60L);
        } else if (hp > NEAR_DEATH_HP && manager.isNearDeath(id)) {
            manager.clearNearDeath(id);
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // Rejuvenation  (1 → 5)
    // ═════════════════════════════════════════════════════════════════════

    private void triggerRejuvenation(Player player) {
        // Reached only from the delayed near-death task, which runs only for stages above 0.
        UUID id = player.getUniqueId();
        if (player.isDead()) return;

        manager.clearNearDeath(id);

        int currentStage = manager.getRejuvStage(id);
        // Stages 1 to 4 move up by one; stage 5, or any value outside 0 to 4, maps to itself and
        // takes the full-heal branch instead.
        int nextStage = switch (currentStage) {
            case 0 -> 1;
            case 1 -> 2;
            case 2 -> 3;
            case 3 -> 4;
            case 4 -> 5;
            default -> currentStage;
        };

        if (nextStage == currentStage) {
            // Max stage — reward with full heal
            AttributeInstance maxAttrHeal = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (maxAttrHeal != null) player.setHealth(maxAttrHeal.getValue());
            player.sendMessage("§6§lREJUVENATION SURGE! §rFully healed.");
            player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.5f);
            player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING,
                    player.getLocation().add(0, 1, 0), 40, 0.4, 0.6, 0.4, 0.4);
            manager.clearNearDeath(id);
            return;
        }

        manager.setRejuvStage(id, nextStage);
        // The rejuvenated flag is set here and cleared at the end of this method, so it is held
        // only while the upgrade is being applied.
        manager.setRejuvenated(id);
        // Clearing the dash cooldown lets the new stage dash at once.
        manager.clearDashCooldown(id);

        ImmortalPowers.applyForStage(player, nextStage);

        // Moving into stage 2 or above starts the destruction task; for a player who already has
        // one the call returns without starting a second.
        if (nextStage >= 2) startDestructionTask(player);

        AttributeInstance maxAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxAttr != null) player.setHealth(maxAttr.getValue());

        player.sendMessage("§6§lREJUVENATED to Stage " + nextStage + "! §rStronger than before.");
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.5f, 0.8f);
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.5f);
        player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING,
                player.getLocation().add(0, 1, 0), 60, 0.5, 0.8, 0.5, 0.5);

        manager.clearRejuvenated(id);
    }

    // ═════════════════════════════════════════════════════════════════════
    // Block Destruction while Flying  (Stage 2+)
    // ═════════════════════════════════════════════════════════════════════

    public void startDestructionTask(Player player) {
        UUID id = player.getUniqueId();
        // Returns at once if a task is already running for this UUID, so the join handler and
        // every later rejuvenation can call this repeatedly.
        if (destructionTaskActive.contains(id)) return;
        destructionTaskActive.add(id);

        new BukkitRunnable() {
            @Override
            public void run() {
                Player p = plugin.getServer().getPlayer(id);
                // The stage is re-read every run, so a respawn that drops it to 1, or losing
                // immortal status, ends the task and frees the UUID for a later restart.
                int stage = manager.getRejuvStage(id);
                if (p == null || !p.isOnline() || !manager.isImmortal(id) || stage < 2) {
                    destructionTaskActive.remove(id);
                    cancel();
                    return;
                }
                // Runs every 2 ticks but only breaks blocks or hits entities while the player is
                // both flying and sprinting.
                if (!p.isFlying() || !p.isSprinting()) return;

                Vector dir = p.getLocation().getDirection().normalize();
                Location center = p.getLocation().add(0, 0.9, 0);

                // Reaches 0.8, 1.6 and 2.4 along the look direction, 4 heights and 5 sideways
                // offsets give up to 60 samples per run, with the same skip rules as the dash
                // sweep.
                for (double reach = 0.8; reach <= 2.5; reach += 0.8) {
                    Location ahead = center.clone().add(dir.clone().multiply(reach));
                    Vector perp = new Vector(-dir.getZ(), 0, dir.getX()).normalize();

                    for (int dy = -1; dy <= 2; dy++) {
                        for (int side = -2; side <= 2; side++) {
                            Location blockLoc = ahead.clone().add(0, dy, 0).add(perp.clone().multiply(side));
                            Block block = blockLoc.getBlock();
                            if (block.getType().isAir()) continue;
                            if (INDESTRUCTIBLE.contains(block.getType())) continue;
                            if (!block.getType().isSolid()) continue;

                            BlockData bd = block.getBlockData();
                            Location blockCenter = block.getLocation().add(0.5, 0.5, 0.5);
                            p.getWorld().spawnParticle(Particle.BLOCK, blockCenter, 10, 0.3, 0.3, 0.3, 0.1, bd);
                            p.getWorld().playSound(blockCenter, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.5f, 1.6f);
                            block.breakNaturally();
                        }
                    }
                }

                // Deal damage to entities directly ahead at stage-5
                if (stage >= 5) {
                    // Stage 5 only: living entities in a box 2 blocks each way around a point 1.5
                    // blocks ahead take 6 damage and knockback on every run with no per-entity
                    // limit, so an entity that stays in front is hit every 2 ticks.
                    for (Entity entity : p.getWorld().getNearbyEntities(
                            p.getLocation().add(dir.clone().multiply(1.5)), 2.0, 2.0, 2.0)) {
                        if (!(entity instanceof LivingEntity le) || entity.equals(p)) continue;
                        le.damage(6.0, p);
                        le.setVelocity(dir.clone().multiply(1.5).add(new Vector(0, 0.4, 0)));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ═════════════════════════════════════════════════════════════════════
    // Move: keep fly-speed within stage range + sprint bonus
    // ═════════════════════════════════════════════════════════════════════

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player p = event.getPlayer();
        // Only flying immortals are touched; the target speed comes from ImmortalPowers for the
        // current stage, using its sprint value while sprinting.
        if (!manager.isImmortal(p.getUniqueId())) return;
        if (!p.isFlying()) return;

        int stage = manager.getRejuvStage(p.getUniqueId());
        float baseSpeed = ImmortalPowers.getFlySpeed(stage);
        float sprintSpeed = ImmortalPowers.getFlySprintSpeed(stage);
        float targetSpeed = p.isSprinting() ? sprintSpeed : baseSpeed;

        // The speed is written only when it differs from the target by more than 0.005, so most
        // move events leave it alone; the cap at 1.0 keeps it at or below the upper end of the
        // range Bukkit's setFlySpeed accepts.
        if (Math.abs(p.getFlySpeed() - targetSpeed) > 0.005f) {
            p.setFlySpeed(Math.min(targetSpeed, 1.0f));
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // Combat particle feedback
    // ═════════════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // MONITOR with ignoreCancelled means this sees only hits that went through, and it only
        // adds particles and a sound, leaving the event unchanged.
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!manager.isImmortal(attacker.getUniqueId())) return;

        // Subtle punch particles on every hit
        Location loc = event.getEntity().getLocation().add(0, 1, 0);
        attacker.getWorld().spawnParticle(Particle.CRIT, loc, 12, 0.3, 0.3, 0.3, 0.5);
        attacker.getWorld().playSound(loc, Sound.ENTITY_IRON_GOLEM_ATTACK, 0.8f, 1.1f);
    }
}
