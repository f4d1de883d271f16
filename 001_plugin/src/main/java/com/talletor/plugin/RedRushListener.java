/*
 * Gives players registered in RedRushManager their abilities through Bukkit events. It reapplies
 * powers after join or respawn and toggles sprint speed. The swap-hands key turns a "slow time"
 * mode on and off: it freezes the server tick with console tick commands, pins every other online
 * player with potion effects and freezes projectiles that others launch. While time is frozen,
 * plain arm swings step the tick 10 ticks and sneaking swings start or release a grab through the
 * manager. The manager's slow-time flag is shared state read by every handler here.
 * handleSlowTimeToggle and disableSlowTime must stay paired so the tick freeze, the effects and
 * frozenProjectiles are undone together.
 */
package com.talletor.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class RedRushListener implements Listener {

    private final TalletorPlugin plugin;
    private final RedRushManager manager;

    // Projectiles frozen during Red Rush slow time
    private final Map<UUID, Location> frozenProjectiles = new HashMap<>();

    public RedRushListener(TalletorPlugin plugin, RedRushManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    // ================================================================
    //  JOIN — apply powers if Red Rush
    // ================================================================

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!manager.isRedRush(player.getUniqueId())) return;
        // Powers go on 2 ticks later instead of inside the event, so they are set after the server
        // has finished placing the joining player.
        plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> RedRushPowers.applyPowers(player), 2L);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Same 2-tick delay as on join, for the respawned player.
        if (!manager.isRedRush(player.getUniqueId())) return;
        plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> RedRushPowers.applyPowers(player), 2L);
    }

    // ================================================================
    //  SPRINT — Red Rush sprint powers, only active while sprinting
    // ================================================================

    @EventHandler
    public void onSprint(PlayerToggleSprintEvent event) {
        Player player = event.getPlayer();
        if (!manager.isRedRush(player.getUniqueId())) return;
        // isSprinting reports the new state: true means the player is starting to sprint, false
        // means stopping.
        if (event.isSprinting()) {
            RedRushPowers.applySprintSpeed(player);
        } else {
            RedRushPowers.removeSpeedModifier(player);
        }
    }

    // ================================================================
    //  PROJECTILE SLOW TIME — projectiles launched by others are frozen
    // ================================================================

    @EventHandler
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        // Only projectiles shot by a player are considered; dispensers and mobs pass through
        // untouched.
        if (!(event.getEntity().getShooter() instanceof Player shooter)) return;
        // Only affects non-Red-Rush players during Red Rush slow time
        if (manager.isRedRush(shooter.getUniqueId())) return;
        // Check if ANY Red Rush has slow time active on same server
        boolean anyActive = manager.getRedRushPlayers().stream().anyMatch(manager::isSlowTimeActive);
        if (!anyActive) return;

        Projectile proj = event.getEntity();
        // Schedule 1 tick later to freeze it
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The projectile may have hit something or been removed during that tick, so an
            // invalid one is skipped and never recorded.
            if (proj.isValid()) {
                frozenProjectiles.put(proj.getUniqueId(), proj.getLocation().clone());
                proj.setVelocity(new Vector(0, 0, 0));
                proj.setGravity(false);
            }
        }, 1L);
    }

    // ================================================================
    //  F KEY — Slow Time
    // ================================================================

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!manager.isRedRush(player.getUniqueId())) return;
        // Cancelling keeps the main-hand and off-hand items from swapping, so the key acts only as
        // the slow-time toggle.
        event.setCancelled(true);
        handleSlowTimeToggle(player);
    }

    // ================================================================
    //  LEFT CLICK — normal left = tick controller during slow time
    // ================================================================

    @EventHandler
    public void onLeftClick(PlayerAnimationEvent event) {
        // Only arm-swing animations count as left clicks here.
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
        Player player = event.getPlayer();

        if (!manager.isRedRush(player.getUniqueId())) return;

        // Sneaking takes priority, so a sneaking Red Rush always goes to the grab, even while time
        // is frozen. Stepping happens only without sneaking.
        if (player.isSneaking()) {
            // Sneak + normal left click = grab logic
            handleGrab(player);
        } else if (manager.isSlowTimeActive(player.getUniqueId())) {
            // While slow time is active, regular left clicks step 10 ticks
            handleTickStep(player);
        }
        // Normal left click otherwise does nothing
    }

    // ================================================================
    //  SLOW TIME — freezes the server tick until F is pressed again
    //              Left clicks step 10 ticks per click
    // ================================================================

    private void handleSlowTimeToggle(Player redRush) {
        // A second press while active goes to disableSlowTime. On activation the flag is set
        // first, because the movement thread's loop, handleTickStep and onProjectileLaunch all
        // read it.
        UUID id = redRush.getUniqueId();

        // If already active — F toggles it OFF
        if (manager.isSlowTimeActive(id)) {
            disableSlowTime(redRush);
            return;
        }

        // Activate slow time
        manager.setSlowTimeActive(id);
        redRush.sendMessage("§c§lTIME FROZEN. §rLeft click to step 10 ticks. F to unfreeze.");
        redRush.getWorld().playSound(redRush.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1f, 2f);
        redRush.getWorld().playSound(redRush.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.6f, 1.8f);
        redRush.getWorld().spawnParticle(Particle.WITCH,
                redRush.getLocation().add(0, 1, 0), 60, 2, 1, 2, 0.08);
        redRush.getWorld().spawnParticle(Particle.SWEEP_ATTACK,
                redRush.getLocation().add(0, 1, 0), 8, 1.5, 0.5, 1.5, 0);

        // Darkness on nearby players
        applyDarkness(redRush, id);

        // Disable flight during slow time — they freeze fully
        boolean wasFlying = redRush.isFlying();
        // allowFlight is removed as well as flying, so the player cannot start flying again while
        // frozen. The earlier state is saved just below for disableSlowTime.
        if (wasFlying) { redRush.setFlying(false); redRush.setAllowFlight(false); }

        // Runs the tick command as the console so it works whatever the player's own permissions
        // are.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tick freeze");

        // mark was flying
        manager.setWasFlying(id, wasFlying);

        // Covers every online player in any world except the Red Rush. Each gets zero velocity
        // plus infinite-duration hidden slowness (amplifier 255) and jump boost (amplifier 128).
        // handleTickStep and restoreOtherPlayers remove these effects.
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.getUniqueId().equals(id)) continue;
            other.setVelocity(new Vector(0, 0, 0));
            other.addPotionEffect(new PotionEffect(
                    PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 255, false, false, false));
            other.addPotionEffect(new PotionEffect(
                    PotionEffectType.JUMP_BOOST, Integer.MAX_VALUE, 128, false, false, false));
        }

        // Background loop that, every 50 ms, moves the Red Rush player by their
        // current velocity on the main thread so they keep moving while the tick is frozen.
        Thread moveThread = new Thread(() -> {
            while (manager.isSlowTimeActive(id)) {
                Player rr = plugin.getServer().getPlayer(id);
                // When the Red Rush has gone offline, the main thread clears the flag, turns
                // projectile gravity back on, removes the effects and unfreezes the tick. Flight
                // is not restored and no message is sent. The return then ends this thread.
                if (rr == null || !rr.isOnline()) {
                    // Player left — clean up
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        manager.clearSlowTime(id);
                        frozenProjectiles.keySet().forEach(pid -> { Entity e = Bukkit.getEntity(pid); if (e != null) e.setGravity(true); });
                        frozenProjectiles.clear();
                        restoreOtherPlayers(rr, id);
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tick unfreeze");
                    });
                    return;
                }
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!rr.isOnline()) return;
                    Vector vel = rr.getVelocity();
                    // The 0.0001 cutoff on squared speed skips near-zero motion. For example,
                    // velocity (0.3, 0, 0.4) has lengthSquared 0.25, so the player is moved 0.5
                    // blocks.
                    if (vel.lengthSquared() > 0.0001) {
                        // Teleport by the velocity vector
                        Location newLoc = rr.getLocation().add(vel);
                        // Don't move into solid blocks
                        if (!newLoc.getBlock().getType().isSolid()) {
                            rr.teleport(newLoc);
                        }
                    }
                });
                try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        });
        // As a daemon thread it does not keep the JVM alive at shutdown.
        moveThread.setDaemon(true);
        moveThread.setName("redrush-slowtime-" + redRush.getName());
        moveThread.start();
    }

    private void disableSlowTime(Player redRush) {
        UUID id = redRush.getUniqueId();
        // The flag is cleared first, so the movement thread exits on its next pass and a pending
        // re-freeze from handleTickStep does nothing.
        manager.clearSlowTime(id);

        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tick unfreeze");

        // Restore projectiles (they already had velocity set to 0 — just enable gravity)
        frozenProjectiles.forEach((pid, loc) -> {
            Entity entity = Bukkit.getEntity(pid);
            if (entity != null) {
                entity.setGravity(true);
            }
        });
        frozenProjectiles.clear();

        restoreOtherPlayers(redRush, id);

        // Restore flight if they had it
        boolean hadFlight = manager.getWasFlying(id);
        if (hadFlight) {
            redRush.setAllowFlight(true);
            redRush.setFlying(true);
        }

        redRush.sendMessage("§7Time unfrozen.");
        redRush.getWorld().playSound(redRush.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1f, 1.5f);
        redRush.getWorld().playSound(redRush.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.4f, 2f);
        redRush.getWorld().spawnParticle(Particle.WITCH,
                redRush.getLocation().add(0, 1, 0), 30, 1.5, 1, 1.5, 0.05);
    }

    /**
     * Removes slowness and jump boost from every online player except rrId, whatever gave them
     * those effects.
     */
    private void restoreOtherPlayers(Player redRush, UUID rrId) {
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.getUniqueId().equals(rrId)) continue;
            other.removePotionEffect(PotionEffectType.SLOWNESS);
            other.removePotionEffect(PotionEffectType.JUMP_BOOST);
        }
    }

    /**
     * Unlike the slowness, which reaches all online players, darkness goes only to players within
     * a 64-block box in the Red Rush's world. It lasts 200 ticks.
     */
    private void applyDarkness(Player rr, UUID rrId) {
        for (Entity entity : rr.getWorld().getNearbyEntities(rr.getLocation(), 64, 64, 64)) {
            if (entity.getUniqueId().equals(rrId)) continue;
            if (!(entity instanceof Player tp)) continue;
            tp.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 200, 0, false, false, false));
        }
    }

    // ================================================================
    //  LEFT CLICK TICK STEP — regular left clicks step 10 ticks forward
    // ================================================================

    private void handleTickStep(Player redRush) {
        // Shares the 800 ms grab debounce, so a click within 0.8 s of a step or of a grab attempt
        // is dropped. Effects are lifted before the step so other players can move while the ticks
        // run.
        UUID id = redRush.getUniqueId();
        if (!manager.isSlowTimeActive(id)) return;
        if (manager.isGrabDebounce(id)) return; // reuse debounce to prevent double-firing
        manager.setGrabDebounce(id);

        // Remove the freeze effects from all other players
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.getUniqueId().equals(id)) continue;
            other.removePotionEffect(PotionEffectType.SLOWNESS);
            other.removePotionEffect(PotionEffectType.JUMP_BOOST);
        }

        // Step 10 ticks
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tick step 10t");

        // Re-freeze after 1 tick
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!manager.isSlowTimeActive(id)) return;
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other.getUniqueId().equals(id)) continue;
                other.addPotionEffect(new PotionEffect(
                        PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 255, false, false, false));
                other.addPotionEffect(new PotionEffect(
                        PotionEffectType.JUMP_BOOST, Integer.MAX_VALUE, 128, false, false, false));
            }
        }, 1L);

        // Subtle click feedback particle
        redRush.getWorld().spawnParticle(Particle.SWEEP_ATTACK,
                redRush.getLocation().add(0, 1, 0), 5, 0.5, 0.3, 0.5, 0);
        redRush.getWorld().playSound(redRush.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.8f, 2f);
    }

    // ================================================================
    //  SNEAK + NORMAL LEFT CLICK — Grab logic
    // ================================================================

    private void handleGrab(Player grabber) {
        // Debouncing and the choice between grab and release both happen inside triggerGrab.
        manager.triggerGrab(grabber, plugin);
    }
}
