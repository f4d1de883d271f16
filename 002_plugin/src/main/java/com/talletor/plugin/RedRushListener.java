/*
 * Handles Red Rush players' events. Powers are reapplied after joining or respawning, and sprint
 * speed follows sprint state. The swap-hands key toggles slow time, and an arm swing either grabs
 * (while sneaking) or advances slow time. Slow time is a flag in RedRushManager. Enabling it
 * starts a repeating task that slows living entities within 24 blocks, and the task cancels itself
 * once the flag is cleared or the player is offline. A slow-time step shortens every nearby
 * entity's active effects by 10 ticks, limited by the manager's grab debounce.
 */
package com.talletor.plugin;

import java.util.UUID;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class RedRushListener implements Listener {

    private final TalletorPlugin plugin;
    /**
     * Holds Red Rush membership, the slow-time flag and the grab debounce that this listener reads
     * and sets.
     */
    private final RedRushManager manager;
    
    // Slow time radius
    private static final double SLOW_RADIUS = 24.0;

    public RedRushListener(TalletorPlugin plugin, RedRushManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (manager.isRedRush(player.getUniqueId())) {
            // The 2-tick delay applies powers just after the join is handled instead of during the
            // event.
            plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> RedRushPowers.applyPowers(player), 2L);
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        if (manager.isRedRush(player.getUniqueId())) {
            // Uses the same 2-tick delay, so powers are applied after the respawn event completes.
            plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> RedRushPowers.applyPowers(player), 2L);
        }
    }

    @EventHandler
    public void onSprint(PlayerToggleSprintEvent event) {
        Player player = event.getPlayer();
        if (!manager.isRedRush(player.getUniqueId())) return;

        // Sprint speed is added only while sprinting and removed as soon as sprinting stops.
        if (event.isSprinting()) {
            RedRushPowers.applySprintSpeed(player);
        } else {
            RedRushPowers.removeSpeedModifier(player);
        }
    }

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!manager.isRedRush(player.getUniqueId())) return;

        // Cancelling keeps the held items where they are, so the swap-hands key (F by default)
        // acts only as the slow-time toggle.
        event.setCancelled(true);
        handleSlowTimeToggle(player);
    }


    @EventHandler
    public void onLeftClick(PlayerAnimationEvent event) {
        // Any arm swing counts, including swings at empty air.
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
        
        Player player = event.getPlayer();
        if (!manager.isRedRush(player.getUniqueId())) return;
        
        // Sneaking takes priority, so a sneaking swing grabs even while slow time is active.
        if (player.isSneaking()) {
            // Grab attack
            handleGrab(player);
        } else if (manager.isSlowTimeActive(player.getUniqueId())) {
            // Slow time single step
            handleSlowTimeStep(player);
        }
    }

    private void handleSlowTimeToggle(Player redRush) {
        UUID id = redRush.getUniqueId();
        
        // Clearing the flag is what stops the repeating effect task at its next run.
        if (manager.isSlowTimeActive(id)) {
            // Disable slow time
            manager.clearSlowTime(id);
            redRush.sendMessage("§7Slow time §cdisabled.");
            redRush.getWorld().playSound(redRush.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 1.5f);
            redRush.getWorld().playSound(redRush.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.4f, 2.0f);
            redRush.getWorld().spawnParticle(Particle.WITCH, redRush.getLocation().add(0, 1, 0), 
                30, 1.5, 1.0, 1.5, 0.05);
            return;
        }
        
        // Enable slow time
        manager.setSlowTimeActive(id);
        redRush.sendMessage("§c§lSLOW TIME! §rPress F again to disable. Left click to advance entities 10 ticks.");
        redRush.getWorld().playSound(redRush.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 2.0f);
        redRush.getWorld().playSound(redRush.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.6f, 1.8f);
        redRush.getWorld().spawnParticle(Particle.WITCH, redRush.getLocation().add(0, 1, 0), 
            60, 2.0, 1.0, 2.0, 0.08);
        redRush.getWorld().spawnParticle(Particle.SWEEP_ATTACK, redRush.getLocation().add(0, 1, 0), 
            8, 1.5, 0.5, 1.5, 0.0);
        
        // Apply effects every second while active
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs immediately and then every 20 ticks. Checking the flag first means a
                // disable takes effect within one second.
                if (!manager.isSlowTimeActive(id)) {
                    cancel();
                    return;
                }
                Player redRushPlayer = plugin.getServer().getPlayer(id);
                // Going offline clears the flag as well, so the state does not stay active without
                // its owner.
                if (redRushPlayer == null || !redRushPlayer.isOnline()) {
                    manager.clearSlowTime(id);
                    cancel();
                    return;
                }
                applySlowEffects(redRushPlayer, id);
            }
        }.runTaskTimer(plugin, 0, 20L);
    }

    /**
     * getNearbyEntities takes half-sizes, so the area is a cube reaching 24 blocks each way. Most
     * effects last 40 ticks and are refreshed every 20, so they never lapse while slow time stays
     * on; Darkness lasts 50.
     */
    private void applySlowEffects(Player rr, UUID rrId) {
        for (Entity entity : rr.getWorld().getNearbyEntities(
            rr.getLocation(), SLOW_RADIUS, SLOW_RADIUS, SLOW_RADIUS)) {
            // Skips the Red Rush player so they are not affected by their own slow time.
            if (entity.getUniqueId().equals(rrId)) continue;
            if (!(entity instanceof LivingEntity target)) continue;
            
            // Players get five effects, and every other living entity gets only Slowness and Slow
            // Falling. Amplifier 5 is Slowness VI.
            if (target instanceof Player targetPlayer) {
                // Players: slowness, mining fatigue, slow falling, jump boost 128, darkness
                targetPlayer.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 5, false, true, true));
                targetPlayer.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 40, 2, false, true, true));
                targetPlayer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 40, 0, false, true, true));
                targetPlayer.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 40, 128, false, false, false));
                targetPlayer.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 50, 0, false, false, false));
            } else {
                // Mobs: slowness, slow falling
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 5, false, true, true));
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 40, 0, false, true, true));
            }
        }
    }

    private void handleSlowTimeStep(Player redRush) {
        UUID id = redRush.getUniqueId();
        
        if (!manager.isSlowTimeActive(id)) return;
        // The manager's grab-debounce flag limits how often steps can happen; the same flag name
        // is used for grabs.
        if (manager.isGrabDebounce(id)) return;
        manager.setGrabDebounce(id);
        
        // Reduce all active effects on nearby entities by 10 ticks (0.5s)
        for (Entity entity : redRush.getWorld().getNearbyEntities(
            redRush.getLocation(), SLOW_RADIUS, SLOW_RADIUS, SLOW_RADIUS)) {
            if (entity.getUniqueId().equals(id)) continue;
            if (!(entity instanceof LivingEntity target)) continue;
            
            for (PotionEffect effect : target.getActivePotionEffects()) {
                // Example: an effect with 40 ticks left is removed and re-added at 30 with the
                // same amplifier and flags. One with 8 ticks left gives max(0, -2) = 0 and is only
                // removed. This applies to every active effect from any source.
                int newDur = Math.max(0, effect.getDuration() - 10);
                if (newDur == 0) {
                    target.removePotionEffect(effect.getType());
                } else {
                    target.removePotionEffect(effect.getType());
                    target.addPotionEffect(new PotionEffect(
                        effect.getType(), newDur, effect.getAmplifier(),
                        effect.isAmbient(), effect.hasParticles(), effect.hasIcon()));
                }
            }
        }
        
        // Visual feedback
        redRush.getWorld().spawnParticle(Particle.SWEEP_ATTACK, 
            redRush.getLocation().add(0, 1, 0), 5, 0.5, 0.3, 0.5, 0.0);
        redRush.getWorld().playSound(redRush.getLocation(), 
            Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.8f, 2.0f);
    }

    /**
     * The manager performs the grab and is given the plugin instance.
     */
    private void handleGrab(Player grabber) {
        manager.triggerGrab(grabber, plugin);
    }
}
