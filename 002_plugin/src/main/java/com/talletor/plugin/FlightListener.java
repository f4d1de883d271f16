/*
 * Gives Talletor, HighClass and Grand Regent players a launch sound when they start flying, a fly
 * speed set by role and sprint state, and a light cloud trail. Each handler first filters through
 * isFlyer and reads the plugin configuration on every event, so config edits apply without
 * re-registering. onMove and onSprintToggle work out the same speeds from the same four keys and
 * defaults. onSprintToggle applies the new speed the moment sprint flips, and onMove corrects any
 * drift on later moves.
 */
package com.talletor.plugin;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;

/**
 * Talletor, HighClass and Grand Regent shared flight behaviour:
 * <ul>
 *   <li>Configured flight speed while flying.</li>
 *   <li>Sprint boost while flying.</li>
 *   <li>Launch sound when toggling flight ON.</li>
 * </ul>
 */
public class FlightListener implements Listener {

    /**
     * Supplies the configuration and the role lookups that isFlyer and the HighClass speed choice
     * rely on.
     */
    private final TalletorPlugin plugin;

    public FlightListener(TalletorPlugin plugin) {
        this.plugin = plugin;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 1. Dive-bomb sound when toggling into flight
    // ──────────────────────────────────────────────────────────────────────────

    @EventHandler
    public void onFlightToggle(PlayerToggleFlightEvent event) {
        Player player = event.getPlayer();
        if (!isFlyer(player)) return;

        // event.isFlying() is the state being entered, so the sound plays only when flight is
        // switched on and never when it is switched off.
        if (event.isFlying() && plugin.getConfig().getBoolean("dive-bomb-sound", true)) {
            // Soft launching whoosh
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PHANTOM_FLAP, 0.6f, 1.4f);
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 2. Consistent speed while flying + subtle flight particle trail
    // ──────────────────────────────────────────────────────────────────────────

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!isFlyer(player)) return;
        if (!player.isFlying()) return;

        FileConfiguration config = plugin.getConfig();
        // HighClass decides the speed keys; a Talletor or Grand Regent who is not HighClass gets
        // the plain fly-speed keys.
        boolean isHighClass = plugin.getHighClassManager().isHighClass(player.getUniqueId());

        // Enforce configured fly speed on every move
        float baseSpeed   = isHighClass
                ? (float) config.getDouble("highclass-fly-speed", 0.18)
                : (float) config.getDouble("fly-speed", 0.12);
        float sprintSpeed = isHighClass
                ? (float) config.getDouble("highclass-fly-sprint-speed", 0.30)
                : (float) config.getDouble("fly-sprint-speed", 0.22);

        // Example with no config values set: a sprinting HighClass flyer targets 0.30, and a
        // non-sprinting ordinary flyer targets 0.12.
        float targetSpeed = player.isSprinting() ? sprintSpeed : baseSpeed;
        // The 0.005 tolerance skips setFlySpeed when the speed already matches, so most move
        // events cost no update; a HighClass flyer at 0.18 who starts sprinting differs by 0.12
        // and is reset to 0.30.
        if (Math.abs(player.getFlySpeed() - targetSpeed) > 0.005f) {
            // Math.min keeps a configured value from going above 1.0, the top of the fly speed
            // range Bukkit accepts.
            player.setFlySpeed(Math.min(targetSpeed, 1.0f));
        }

        // Tiny cloud-like trail when airborne
        if (config.getBoolean("flight-particles", true)) {
            // Move events fire many times per second, so only about 35 percent of them spawn the
            // two-particle puff, which keeps the trail sparse.
            if (Math.random() < 0.35) {
                player.getWorld().spawnParticle(
                    Particle.CLOUD,
                    player.getLocation().add(0, 0.1, 0),
                    2, 0.15, 0.05, 0.15, 0.01
                );
            }
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 3. Sprint boost: update fly speed as soon as sprinting toggles
    // ──────────────────────────────────────────────────────────────────────────

    @EventHandler
    public void onSprintToggle(PlayerToggleSprintEvent event) {
        Player player = event.getPlayer();
        if (!isFlyer(player)) return;
        if (!player.isFlying()) return;

        FileConfiguration config = plugin.getConfig();
        boolean isHighClass = plugin.getHighClassManager().isHighClass(player.getUniqueId());

        // Reads event.isSprinting(), the sprint state being switched to, so the new speed takes
        // effect at the toggle rather than on the next move.
        float speed = event.isSprinting()
                ? (float) config.getDouble(isHighClass ? "highclass-fly-sprint-speed" : "fly-sprint-speed", isHighClass ? 0.30 : 0.22)
                : (float) config.getDouble(isHighClass ? "highclass-fly-speed" : "fly-speed", isHighClass ? 0.18 : 0.12);

        player.setFlySpeed(Math.min(speed, 1.0f));
    }

    // ── Helper ────────────────────────────────────────────────────────────────

    private boolean isFlyer(Player player) {
        // A player counts as a flyer if any one of the three role checks holds.
        return plugin.isTalletor(player.getUniqueId())
            || plugin.getHighClassManager().isHighClass(player.getUniqueId())
            || plugin.getGrandRegentManager().isGrandRegent(player.getUniqueId());
    }
}
