/*
 * Checks that a Red Rush player gets Haste II, kept up by a repeating task, while other players
 * get nothing.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class RedRushHasteTaskTest extends PluginTest {

    @Test
    void redRushGetsHasteTwoRefreshedEveryThreeSeconds() {
        play("join Alex", "join Bo", "/redrush give Alex", "wait 1");
        PotionEffect haste = player("Alex").getActivePotionEffects().iterator().next();
        assertEquals(PotionEffectType.HASTE, haste.getType());
        // Amplifier 1 means Haste II, and one tick after the give its duration is 79.
        assertEquals(1, haste.getAmplifier());
        assertEquals(79, haste.getDuration());
        play("wait 60");
        // Sixty ticks later the duration is back at 79, so the effect was applied again in that
        // time instead of running down.
        assertEquals(79, player("Alex").getActivePotionEffects().iterator().next().getDuration());
        assertTrue(player("Bo").getActivePotionEffects().isEmpty());
    }
}
