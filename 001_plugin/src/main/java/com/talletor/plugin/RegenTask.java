/*
 * Heals tracked players in fixed steps on a repeating schedule. Each run advances a shared counter
 * by 20, and each group (the viltrumites set, High Class, Grand Regents, Immortals) heals when the
 * counter is a multiple of its interval. Groups are checked independently, so a player in several
 * sets is healed by each, and healPlayer applies every change capped at max health.
 */
package com.talletor.plugin;

import java.util.UUID;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Fires every 20 ticks (1 second) and heals all online Viltrumites, High Class,
 * Grand Regents and Immortals.
 */
public class RegenTask extends BukkitRunnable {

    private final TalletorPlugin plugin;

    /**
     * Counts ticks on the assumption of one run per 20 ticks, the period TalletorPlugin schedules.
     * It only ever holds multiples of 20 and wraps back to 0 after reaching 6000.
     */
    private int regenCounter = 0;
    private static final int HC_REGEN_INTERVAL = 60; // ticks (3 seconds)
    private static final int HC_REGEN_AMOUNT   = 2;  // half hearts (1 heart)
    private static final int GR_REGEN_INTERVAL = 60; // ticks (3 seconds)
    private static final int GR_REGEN_AMOUNT   = 4;  // half hearts (2 hearts)

    public RegenTask(TalletorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        FileConfiguration config = plugin.getConfig();
        regenCounter += 20;

        // Base Talletor regen
        long interval = config.getLong("regen-interval-ticks", 60);
        int amount = config.getInt("regen-amount", 1);
        // With the default 60 this fires when the counter is 60, 120, 180 and so on, which is
        // every third run. Because the counter moves in steps of 20, an interval that is not a
        // multiple of 20 fires only at common multiples; for example, 50 fires at 100, 200 and so
        // on.
        if (regenCounter % interval == 0) {
            for (UUID uuid : plugin.getViltrumites()) {
                Player player = plugin.getServer().getPlayer(uuid);
                // getPlayer returns null for players who are not online, and dead players are
                // skipped as well.
                if (player == null || !player.isOnline() || player.isDead()) continue;
                healPlayer(player, amount);
            }
        }

        // High Class regen: 1 heart every 3 seconds
        if (regenCounter % HC_REGEN_INTERVAL == 0) {
            for (UUID uuid : plugin.getHighClassManager().getHighClassPlayers()) {
                Player player = plugin.getServer().getPlayer(uuid);
                if (player == null || !player.isOnline() || player.isDead()) continue;
                healPlayer(player, HC_REGEN_AMOUNT);
            }
        }

        // Grand Regent regen: 2 hearts every 3 seconds
        if (regenCounter % GR_REGEN_INTERVAL == 0) {
            for (UUID uuid : plugin.getGrandRegentManager().getGrandRegents()) {
                Player player = plugin.getServer().getPlayer(uuid);
                if (player == null || !player.isOnline() || player.isDead()) continue;
                healPlayer(player, GR_REGEN_AMOUNT);
            }
        }

        // Immortal passive rejuvenation healing
        if (regenCounter % 60 == 0) {
            for (UUID uuid : plugin.getImmortalManager().getImmortals()) {
                Player player = plugin.getServer().getPlayer(uuid);
                if (player == null || !player.isOnline() || player.isDead()) continue;
                int stage = plugin.getImmortalManager().getRejuvStage(uuid);
                // Only stages 5 and 2 heal; any other stage yields 0 and the player is skipped.
                int amt = switch (stage) {
                    case 5 -> 6; // 3 hearts
                    case 2 -> 2; // 1 heart
                    default -> 0;
                };
                if (amt > 0) healPlayer(player, amt);
            }
        }

        // 6000 is a multiple of 60, so the fixed 60-tick groups keep their rhythm across the
        // reset.
        if (regenCounter >= 6000) {
            regenCounter = 0;
        }
    }

    /**
     * Raises health by amount points (2 points are one heart) without passing the max-health
     * value. Players already at max, or without the attribute, are left unchanged; for example, 17
     * of 20 plus 4 gives 20.
     */
    private void healPlayer(Player player, int amount) {
        AttributeInstance maxAttr =
                player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxAttr == null) return;
        double max = maxAttr.getValue();
        double current = player.getHealth();
        if (current < max) {
            player.setHealth(Math.min(current + amount, max));
        }
    }
}
