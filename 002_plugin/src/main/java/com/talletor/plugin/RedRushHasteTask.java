/*
 * Gives every online, living Red Rush player a short Haste effect each time the task runs; whoever
 * schedules the task sets how often it runs.
 */
package com.talletor.plugin;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class RedRushHasteTask extends BukkitRunnable {

    private final TalletorPlugin plugin;
    private final RedRushManager manager;

    /**
     * Amplifier 1 is Haste II, and 80 ticks is four seconds. Particles are off and the icon is
     * shown. One instance is shared by every run and player.
     */
    private static final PotionEffect HASTE =
        new PotionEffect(PotionEffectType.HASTE, 80, 1, false, false, true);

    public RedRushHasteTask(TalletorPlugin plugin, RedRushManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public void run() {
        for (UUID id : manager.getRedRushPlayers()) {
            Player player = plugin.getServer().getPlayer(id);
            // getPlayer returns null for offline UUIDs, and dead players are skipped.
            if (player != null && player.isOnline() && !player.isDead()) {
                player.addPotionEffect(HASTE);
            }
        }
    }
}
