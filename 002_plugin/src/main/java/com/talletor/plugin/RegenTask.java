/*
 * Heals online, living players on a repeating timer. Each run advances a shared tick counter by
 * 20. When the counter lands on a multiple of a group's interval, every member of the Viltrumite,
 * High Class or Grand Regent sets held by the plugin gets health. The Viltrumite interval and
 * amount are re-read from config on each run, while the other two groups use fixed constants. All
 * three go through healPlayer, which caps health at the player's maximum.
 */
package com.talletor.plugin;

import java.util.UUID;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Handles periodic regeneration for Talletor, High Class and Grand Regent players.
 * Talletor interval and amount come from config; the others use fixed values.
 */
public class RegenTask extends BukkitRunnable {

    private final TalletorPlugin plugin;
    private int tickCounter = 0;

    // High Class regeneration settings
    private static final int HC_REGEN_INTERVAL = 60;
    private static final int HC_REGEN_AMOUNT   = 2;

    // Grand Regent regeneration settings
    private static final int GR_REGEN_INTERVAL = 60;
    private static final int GR_REGEN_AMOUNT   = 4;

    public RegenTask(TalletorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // The counter only ever holds multiples of 20, so a configured interval of 50 passes the
        // check only at 100, 200 and so on, which is every fifth run.
        tickCounter += 20; // runs every 20 ticks (1 second)

        long regenInterval = plugin.getConfig().getLong("regen-interval-ticks", 60);
        int  regenAmount   = plugin.getConfig().getInt("regen-amount", 1);

        if (tickCounter % regenInterval == 0) {
            // A player found in more than one group set is healed once per set in the same run.
            for (UUID uuid : plugin.getViltrumites()) {
                Player player = plugin.getServer().getPlayer(uuid);
                if (player == null || !player.isOnline() || player.isDead()) continue;

                healPlayer(player, regenAmount);
            }
        }

        // High Class regeneration
        if (tickCounter % HC_REGEN_INTERVAL == 0) {
            for (UUID uuid : plugin.getHighClassManager().getHighClassPlayers()) {
                Player player = plugin.getServer().getPlayer(uuid);
                if (player == null || !player.isOnline() || player.isDead()) continue;
                healPlayer(player, HC_REGEN_AMOUNT);
            }
        }

        // Grand Regents HIGHEST REGEN
        if (tickCounter % GR_REGEN_INTERVAL == 0) {
            for (UUID uuid : plugin.getGrandRegentManager().getGrandRegents()) {
                Player player = plugin.getServer().getPlayer(uuid);
                if (player == null || !player.isOnline() || player.isDead()) continue;
                healPlayer(player, GR_REGEN_AMOUNT);
            }
        }

        // Reset counter to avoid overflow
        if (tickCounter >= 6000) tickCounter = 0;
    }

    /**
     * Adds amount to current health, capped at the max-health attribute: 19 of 20 with amount 4
     * ends at 20. A player already at max, or without that attribute, is left unchanged.
     */
    private void healPlayer(Player player, int amount) {
        AttributeInstance maxAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxAttr == null) return;
        double max     = maxAttr.getValue();
        double current = player.getHealth();
        if (current < max) {
            player.setHealth(Math.min(current + amount, max));
        }
    }
}
