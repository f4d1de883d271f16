/*
 * Gives eligible players two movement abilities: an explosion when they land from a long fall
 * while crouching and looking down, and a strong upward launch when they crouch, look up and start
 * rising. onMove tracks each player's fall in inFall and fallStartY, measures the drop on landing
 * and passes it through checkCrater to triggerCrater. onJumpMove checks the launch conditions
 * separately, and triggerLaunch uses the launching set as a guard until a scheduled task clears it
 * and turns flight back on. Eligibility is any of the plugin's three role lookups for the player's
 * UUID.
 */
package com.talletor.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.util.Vector;

public class ImpactAbility implements Listener {

    /**
     * Provides the config values, the scheduler and the role lookups used for eligibility and fly
     * speed.
     */
    private final TalletorPlugin plugin;

    // Track fall start Y for every falling player
    private final Map<UUID, Double> fallStartY = new HashMap<>();
    // Track players who are actively falling (to debounce)
    private final Set<UUID> inFall = new HashSet<>();


    // Players currently in upward launch
    private final Set<UUID> launching = new HashSet<>();

    // Minimum drop height required to trigger crater
    private static final int CRATER_MIN_BLOCKS = 30;

    // Base crater explosion power
    private static final float CRATER_EXPLOSION = 3.5f;

    // Launch config
    private static final double LAUNCH_VELOCITY = 3.2;
    /**
     * Server ticks before flight returns and the launch guard clears; at 20 ticks per second, 25
     * ticks is about 1.25 seconds.
     */
    private static final int LAUNCH_PEAK_TICKS = 25;

    public ImpactAbility(TalletorPlugin plugin) {
        this.plugin = plugin;
    }


    /**
     * Works as a per-player state machine. The first airborne move records the start height, and
     * inFall keeps later airborne moves from overwriting it. The stored height is therefore the
     * takeoff height, not the peak of a jump.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!isEligible(player)) return;
        // Flying or gliding drops any tracked fall, so flight or an elytra glide that ends on the
        // ground never counts as a drop.
        if (player.isFlying() || player.isGliding()) {
            inFall.remove(player.getUniqueId());
            fallStartY.remove(player.getUniqueId());
            return;
        }

        boolean onGround = player.isOnGround();
        UUID id = player.getUniqueId();

        if (!onGround && !inFall.contains(id)) {
            // Just started falling
            inFall.add(id);
            fallStartY.put(id, player.getLocation().getY());
        } else if (onGround && inFall.contains(id)) {
            // Just landed - check crater conditions
            inFall.remove(id);
            // If no start height was stored, the fallback is the current Y, which gives a drop of
            // 0.
            double startY   = fallStartY.getOrDefault(id, player.getLocation().getY());
            fallStartY.remove(id);
            // Example: leaving the ground at Y 100 and landing at Y 64 gives fallen = 36, which is
            // at least 30, so crater checks run. The value is positive only when the player lands
            // lower than they started.
            double fallen   = startY - player.getLocation().getY();

            if (fallen >= CRATER_MIN_BLOCKS) {
                checkCrater(player, fallen);
            }
        }
    }


    /**
     * Both conditions are read at the moment of landing. Bukkit pitch is positive when looking
     * down and 90 when looking straight down, so 45 or more means at least halfway down.
     */
    private void checkCrater(Player player, double fallen) {
        float pitch = player.getLocation().getPitch();

        // Crater: must be crouching
        if (!player.isSneaking()) return;
        if (pitch < 45f) return; // Crater: must be looking down

        triggerCrater(player, fallen);
    }

    /**
     * Power starts at 3.5 at the 30-block minimum and adds 0.04 per extra block. A 55-block drop
     * gives 3.5 + 25 × 0.04 = 4.5, and the 5.5 cap is reached at an 80-block drop.
     */
    private void triggerCrater(Player player, double fallen) {
        Location loc  = player.getLocation();
        World world   = player.getWorld();

        // Scale explosion with fall height (capped)
        float power = (float) Math.min(
            CRATER_EXPLOSION + (fallen - CRATER_MIN_BLOCKS) * 0.04,
            5.5
        );

        boolean blockDamage = plugin.getConfig().getBoolean("crater-block-damage", true);
        // Arguments are the location, power, setFire = false, breakBlocks from the
        // "crater-block-damage" config key (default true), and the player as the explosion source.
        world.createExplosion(loc, power, false, blockDamage, player);

        world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE,  2.2f, 0.4f);
        world.playSound(loc, Sound.BLOCK_STONE_BREAK,        1.5f, 0.35f);

        // The large horizontal and small vertical offsets spread each particle burst into a flat
        // ring around the landing point.
        world.spawnParticle(Particle.CLOUD,     loc.clone().add(0, 0.3, 0), 60, 1.8, 0.15, 1.8, 0.22);
        world.spawnParticle(Particle.EXPLOSION, loc.clone().add(0, 0.5, 0), 8,  1.4, 0.05, 1.4, 0.0);
        world.spawnParticle(Particle.LARGE_SMOKE, loc.clone().add(0, 0.5, 0), 40, 1.5, 0.1, 1.5, 0.05);
        world.spawnParticle(Particle.DUST, loc.clone().add(0, 0.8, 0), 35, 1.4, 0.3, 1.4, 0.0,
            new Particle.DustOptions(Color.fromRGB(80, 60, 40), 1.2f));

        player.sendActionBar(Component.text("§8§lImpact!"));
    }


    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        // Handled in onMove via isSneaking() check
    }


    /**
     * Fires on every move of an eligible player who is sneaking, not flying, looking at least 45
     * degrees up (pitch -45 or lower) and moving upward faster than 0.1.
     */
    @EventHandler
    public void onJumpMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!isEligible(player)) return;
        if (!player.isSneaking()) return;
        if (player.isFlying()) return;

        // Must be looking up
        float pitch = player.getLocation().getPitch();
        if (pitch > -45f) return;

        // Must be in upward movement (just left ground)
        double velY = player.getVelocity().getY();
        if (velY <= 0.1) return;

        UUID id = player.getUniqueId();
        // The launch itself sets a vertical velocity of 3.2, which would pass every check above on
        // each following move; this guard stops repeat launches until the scheduled task clears
        // it.
        if (launching.contains(id)) return; // already launching

        triggerLaunch(player);
    }

    private void triggerLaunch(Player player) {
        UUID id = player.getUniqueId();
        // Added before the velocity change, and removed only by the task scheduled at the end of
        // this method.
        launching.add(id);

        Location loc   = player.getLocation();
        World world   = player.getWorld();

        world.playSound(loc,       Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.5f);
        world.playSound(loc,       Sound.ITEM_FIRECHARGE_USE,    1.5f, 0.6f);
        world.spawnParticle(Particle.CLOUD,       loc.clone().add(0, 0.2, 0), 50, 1.2, 0.15, 1.2, 0.25);
        world.spawnParticle(Particle.POOF,        loc.clone().add(0, 0.4, 0), 28, 1.0, 0.15, 1.0, 0.0);
        world.spawnParticle(Particle.EXPLOSION,   loc.clone().add(0, 0.5, 0), 6,  0.8, 0.05, 0.8, 0.0);
        world.spawnParticle(Particle.LARGE_SMOKE, loc.clone().add(0, 0.3, 0), 25, 1.0, 0.1, 1.0, 0.05);

        // Temporarily disable vanilla flight to push upward
        player.setFlying(false);
        player.setAllowFlight(false);

        // Launch upward: strong upward velocity with forward bias
        Vector look = player.getLocation().getDirection();
        // Horizontal push is 0.3 of the look direction. Looking straight up makes it about zero;
        // looking 45 degrees up gives about 0.707 × 0.3 ≈ 0.21 along the facing axis.
        player.setVelocity(new Vector(
            look.getX() * 0.3,
            LAUNCH_VELOCITY,
            look.getZ() * 0.3
        ));

        // Re-enable flight at peak (~25 ticks later)
        boolean isHighClass = plugin.getHighClassManager().isHighClass(id);
        // Fly speed is read from config now and captured by the task: 0.18 by default for
        // high-class players, otherwise 0.12.
        float flySpeed = isHighClass
            ? (float) plugin.getConfig().getDouble("highclass-fly-speed", 0.18)
            : (float) plugin.getConfig().getDouble("fly-speed", 0.12);

        // The guard is cleared whether or not the player is still online, so a returning player
        // can launch again. Flight is changed only for an online player.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            launching.remove(id);
            if (player.isOnline()) {
                player.setAllowFlight(true);
                player.setFlying(true);
                player.setFlySpeed(flySpeed);
                player.sendActionBar(Component.text("§5§lLaunched!"));
            }
        }, LAUNCH_PEAK_TICKS);
    }


    /**
     * True when the player is Talletor, high class or Grand Regent.
     */
    private boolean isEligible(Player player) {
        UUID id = player.getUniqueId();
        return plugin.isTalletor(id)
            || plugin.getHighClassManager().isHighClass(id)
            || plugin.getGrandRegentManager().isGrandRegent(id);
    }
}
