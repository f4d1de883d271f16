/*
 * Sets fly speeds and flight effects for players who pass isNonImmortalFlyer, using three Bukkit
 * events. Turning flight on plays a flap sound. Moving while flying keeps the speed matched to
 * sprint state and spawns a cloud trail, and a sprint toggle sets the speed at once. Speeds come
 * from the plugin config, with Grand Regents getting the high-class values plus a fixed bonus;
 * each handler rereads config and manager state on every event.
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

public class FlightListener implements Listener {

    private final TalletorPlugin plugin;

    public FlightListener(TalletorPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Dive bomb sound on fly toggle ────────────────────────────────────────
    @EventHandler
    public void onFlightToggle(PlayerToggleFlightEvent event) {
        Player player = event.getPlayer();
        if (!isNonImmortalFlyer(player)) return;
        // isFlying reports the state being switched to, so the sound plays only when flight is
        // turned on.
        if (event.isFlying() && plugin.getConfig().getBoolean("dive-bomb-sound", true)) {
            player.getWorld().playSound(player.getLocation(),
                    Sound.ENTITY_PHANTOM_FLAP, 0.6f, 1.4f);
        }
    }

    // ── Custom flight speeds + trails for Talletor / HighClass / GrandRegent ─
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!isNonImmortalFlyer(player)) return;
        if (!player.isFlying()) return;

        FileConfiguration config = plugin.getConfig();
        boolean isHighClass = plugin.getHighClassManager().isHighClass(player.getUniqueId());
        boolean isGrandRegent = plugin.getGrandRegentManager().isGrandRegent(player.getUniqueId());

        float baseSpeed, sprintSpeed;

        // Grand Regent is checked first, so a player who is also high class gets the boosted
        // values: with defaults 0.22 base and 0.36 sprinting, against 0.18/0.30 for high class and
        // 0.12/0.22 otherwise.
        if (isGrandRegent) {
            // High-class speed + a bit extra
            baseSpeed   = (float) config.getDouble("highclass-fly-speed", 0.18) + 0.04f;
            sprintSpeed = (float) config.getDouble("highclass-fly-sprint-speed", 0.30) + 0.06f;
        } else if (isHighClass) {
            baseSpeed   = (float) config.getDouble("highclass-fly-speed", 0.18);
            sprintSpeed = (float) config.getDouble("highclass-fly-sprint-speed", 0.30);
        } else {
            baseSpeed   = (float) config.getDouble("fly-speed", 0.12);
            sprintSpeed = (float) config.getDouble("fly-sprint-speed", 0.22);
        }

        float targetSpeed = player.isSprinting() ? sprintSpeed : baseSpeed;
        // Move events fire constantly, so speed is written only when it differs by more than
        // 0.005; a current 0.12 against a sprint target of 0.22 triggers a write, 0.2201 does not.
        if (Math.abs(player.getFlySpeed() - targetSpeed) > 0.005f) {
            // The cap keeps configured values within the 1.0 upper limit Bukkit enforces for fly
            // speed.
            player.setFlySpeed(Math.min(targetSpeed, 1.0f));
        }

        // Cloud trail
        if (config.getBoolean("flight-particles", true) && Math.random() < 0.35) {
            // About one move event in three (35%) spawns the trail, just above the feet.
            player.getWorld().spawnParticle(
                    Particle.CLOUD,
                    player.getLocation().add(0, 0.1, 0),
                    2, 0.15, 0.05, 0.15, 0.01
            );
        }
    }

    // ── Adjust speed when the player sprints/unsprints while flying ──────────
    @EventHandler
    public void onSprintToggle(PlayerToggleSprintEvent event) {
        Player player = event.getPlayer();
        if (!isNonImmortalFlyer(player)) return;
        if (!player.isFlying()) return;

        FileConfiguration config = plugin.getConfig();
        boolean isHighClass   = plugin.getHighClassManager().isHighClass(player.getUniqueId());
        boolean isGrandRegent = plugin.getGrandRegentManager().isGrandRegent(player.getUniqueId());

        float speed;
        if (isGrandRegent) {
            // Uses the event's sprint flag, the state being switched to, rather than
            // player.isSprinting(), which may still hold the old state when this event fires.
            speed = event.isSprinting()
                    ? (float) config.getDouble("highclass-fly-sprint-speed", 0.30) + 0.06f
                    : (float) config.getDouble("highclass-fly-speed", 0.18) + 0.04f;
        } else if (isHighClass) {
            speed = event.isSprinting()
                    ? (float) config.getDouble("highclass-fly-sprint-speed", 0.30)
                    : (float) config.getDouble("highclass-fly-speed", 0.18);
        } else {
            speed = event.isSprinting() ? (float) config.getDouble("fly-sprint-speed", 0.22)
                                        : (float) config.getDouble("fly-speed", 0.12);
        }

        player.setFlySpeed(Math.min(speed, 1.0f));
    }

    /**
     * True for any of the three groups; every handler in this class returns early when it is
     * false.
     */
    private boolean isNonImmortalFlyer(Player p) {
        return plugin.isTalletor(p.getUniqueId())
                || plugin.getHighClassManager().isHighClass(p.getUniqueId())
                || plugin.getGrandRegentManager().isGrandRegent(p.getUniqueId());
    }
}
