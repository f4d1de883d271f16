/*
 * Moves players between base Talletor, High Class and Grand Regent as their experience level
 * crosses 25 and 50, upward and downward. onLevelChange compares the old and new level against
 * both thresholds and takes at most one branch per event. The four helpers remove the old powers,
 * update the High Class and Grand Regent manager sets, apply the new powers and save the player's
 * data. No helper changes the viltrumites set, so the player stays a Talletor throughout.
 */
package com.talletor.plugin;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLevelChangeEvent;

/**
 * Handles automatic tier upgrades when a player reaches certain Minecraft levels:
 *   Level 25  → Talletor upgraded to High Class (only if not already High Class)
 *   Level 50  → High Class upgraded to Grand Regent
 *
 * Only players who are actual Viltrumites can be upgraded.
 */
public class TalletorProgressionListener implements Listener {

    private static final int HIGH_CLASS_LEVEL   = 25;
    private static final int GRAND_REGENT_LEVEL = 50;

    private final TalletorPlugin plugin;

    public TalletorProgressionListener(TalletorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onLevelChange(PlayerLevelChangeEvent event) {
        Player player = event.getPlayer();
        int newLevel = event.getNewLevel();
        int oldLevel = event.getOldLevel();

        // Must be a Talletor that is neither Immortal nor Red Rush
        if (!plugin.isTalletor(player.getUniqueId())) return;
        if (plugin.getImmortalManager().isImmortal(player.getUniqueId())) return;
        if (plugin.getRedRushManager().isRedRush(player.getUniqueId())) return;

        boolean isHighClass = plugin.getHighClassManager().isHighClass(player.getUniqueId());
        boolean isGrandRegent = plugin.getGrandRegentManager().isGrandRegent(player.getUniqueId());

        // Level 25 → High Class
        if (!isHighClass && newLevel >= HIGH_CLASS_LEVEL && oldLevel < HIGH_CLASS_LEVEL) {
            upgradeToHighClass(player);
            if (newLevel >= GRAND_REGENT_LEVEL) upgradeToGrandRegent(player);
        }
        // Level 50 → Grand Regent (must be High Class first)
        else if (isHighClass && !isGrandRegent && newLevel >= GRAND_REGENT_LEVEL && oldLevel < GRAND_REGENT_LEVEL) {
            upgradeToGrandRegent(player);
        }
        // Downgrade if level dropped below the threshold
        else if (isGrandRegent && newLevel < GRAND_REGENT_LEVEL && oldLevel >= GRAND_REGENT_LEVEL) {
            downgradeFromGrandRegent(player);
            if (newLevel < HIGH_CLASS_LEVEL) downgradeFromHighClass(player);
        }
        else if (isHighClass && !isGrandRegent && newLevel < HIGH_CLASS_LEVEL && oldLevel >= HIGH_CLASS_LEVEL) {
            downgradeFromHighClass(player);
        }
    }

    /**
     * Base powers are removed before High Class powers are applied, and the destruction task is
     * started through the High Class listener. The three title numbers are fade-in, stay and
     * fade-out in ticks.
     */
    private void upgradeToHighClass(Player player) {
        TalletorPowers.removePowers(player);
        plugin.getHighClassManager().addHighClass(player.getUniqueId());
        HighClassPowers.applyPowers(player);
        plugin.getHighClassListener().startDestructionTask(player);

        player.sendTitle(
                ChatColor.RED + "High Class Talletor",
                ChatColor.GRAY + "Your power has grown.",
                10, 70, 20
        );
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.6f, 1.6f);
        player.sendMessage(ChatColor.RED + "You have ascended to "
                + ChatColor.BOLD + "High Class Talletor" + ChatColor.RED
                + " rank. Sonic Clap and block-breaking flight are now available.");
        plugin.getPlayerDataManager().save(player.getUniqueId());
    }

    private void upgradeToGrandRegent(Player player) {
        // All three power sets are removed first, which clears leftovers from any tier. High Class
        // membership is then dropped, so of the two upper tiers the player is in the Grand Regent
        // set only.
        GrandRegentPowers.removePowers(player);
        HighClassPowers.removePowers(player);
        TalletorPowers.removePowers(player);
        plugin.getHighClassManager().removeHighClass(player.getUniqueId());
        plugin.getGrandRegentManager().addGrandRegent(player.getUniqueId());
        GrandRegentPowers.applyPowers(player);
        plugin.getGrandRegentListener().startDestructionTask(player);

        player.sendTitle(
                ChatColor.DARK_RED + "" + ChatColor.BOLD + "Grand Regent",
                ChatColor.GRAY + "You stand above all Viltrumites.",
                10, 80, 20
        );
        player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.7f, 1.4f);
        player.sendMessage(ChatColor.DARK_RED + "" + ChatColor.BOLD + "Grand Regent"
                + ChatColor.DARK_RED + " — The strongest Talletor tier. Vacuum Punch is now available.");
        plugin.getPlayerDataManager().save(player.getUniqueId());
    }

    /**
     * Grand Regent powers are swapped for High Class powers, and the High Class destruction task
     * is started again. Base Talletor powers are not applied at this step.
     */
    private void downgradeFromGrandRegent(Player player) {
        GrandRegentPowers.removePowers(player);
        plugin.getGrandRegentManager().removeGrandRegent(player.getUniqueId());
        plugin.getHighClassManager().addHighClass(player.getUniqueId());
        HighClassPowers.applyPowers(player);
        plugin.getHighClassListener().startDestructionTask(player);

        player.sendMessage(ChatColor.YELLOW + "You have lost Grand Regent rank. You are now High Class Talletor.");
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_HURT, 1.0f, 0.8f);
        plugin.getPlayerDataManager().save(player.getUniqueId());
    }

    /**
     * Only High Class membership is removed. The player stays in the viltrumites set, so
     * isTalletor remains true when base powers are reapplied.
     */
    private void downgradeFromHighClass(Player player) {
        HighClassPowers.removePowers(player);
        plugin.getHighClassManager().removeHighClass(player.getUniqueId());
        TalletorPowers.applyPowers(player);

        player.sendMessage(ChatColor.YELLOW + "You have lost High Class rank. You are now a base Talletor.");
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_HURT, 1.0f, 0.8f);
        plugin.getPlayerDataManager().save(player.getUniqueId());
    }
}
