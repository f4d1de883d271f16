/*
 * Checks Red Rush sprint speed and the Slow Time ability toggled by F. Slow Time freezes server
 * ticks and slows and darkens nearby players. A click steps time forward, and a second F undoes
 * all of it.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class RedRushListenerTest extends PluginTest {

    @Test
    void sprintingMultipliesSpeedUntilTheSprintStops() {
        play("join Alex", "/redrush give Alex", "sprint Alex on");
        // Sprinting raises movement to 0.35, three and a half times the base 0.1.
        assertEquals(0.35, value(player("Alex"), Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
        play("sprint Alex off");
        assertEquals(0.1, value(player("Alex"), Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
    }

    @Test
    void slowTimeFreezesOthersStepsOnClickAndLiftsOnSecondF() {
        // Far stands 100 blocks away to test how far the effects reach.
        play("join Alex", "join Bo", "join Far", "move Far 100 64 0", "/talletor give Alex", "/redrush give Alex",
                "fly Alex on", "f Alex");
        Player alex = player("Alex"), bo = player("Bo");
        assertPrinted("[server] tick freeze");
        // Alex stops flying while time is frozen, and flight comes back when the freeze ends.
        assertFalse(alex.isFlying());
        Map<PotionEffectType, Integer> effects = amplifiers(bo);
        // Bo gets Slowness 255, Jump Boost 128 and Darkness 0, while Far is out of reach and Alex,
        // who cast it, gets nothing.
        assertEquals(255, effects.get(PotionEffectType.SLOWNESS));
        assertEquals(128, effects.get(PotionEffectType.JUMP_BOOST));
        assertEquals(0, effects.get(PotionEffectType.DARKNESS));
        assertFalse(amplifiers(player("Far")).containsKey(PotionEffectType.DARKNESS));
        assertTrue(amplifiers(alex).isEmpty());

        // A click steps the server 10 ticks; the arrow Bo shoots then has no velocity and no
        // gravity.
        play("click Alex", "shoot Bo", "wait 1");
        assertPrinted("[server] tick step 10t");
        var shot = server.getWorld().getEntities().stream().filter(e -> e.getName().equals("arrow1")).findFirst().orElseThrow();
        assertEquals(0, shot.getVelocity().lengthSquared(), 1e-9);
        assertFalse(shot.hasGravity());

        // The second F unfreezes ticks, removes Bo's slowness and jump boost, and gives the arrow
        // its gravity back.
        play("f Alex");
        assertPrinted("[server] tick unfreeze");
        assertFalse(amplifiers(bo).containsKey(PotionEffectType.SLOWNESS));
        assertFalse(amplifiers(bo).containsKey(PotionEffectType.JUMP_BOOST));
        assertTrue(alex.isFlying());
        assertTrue(shot.hasGravity());
    }

    /**
     * Maps each active effect type on the entity to its amplifier.
     */
    private static Map<PotionEffectType, Integer> amplifiers(LivingEntity entity) {
        return entity.getActivePotionEffects().stream()
                .collect(Collectors.toMap(PotionEffect::getType, PotionEffect::getAmplifier));
    }
}
