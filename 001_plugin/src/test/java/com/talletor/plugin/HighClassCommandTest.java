/*
 * Checks that /highclass give grants High Class and Talletor with that tier's attributes and
 * flight, and that remove takes the tier away.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class HighClassCommandTest extends PluginTest {

    @Test
    void giveMakesHighClassAndTalletor() {
        play("join Alex", "/highclass give Alex");
        Player alex = player("Alex");
        assertTrue(plugin.getHighClassManager().isHighClass(alex.getUniqueId()));
        assertTrue(plugin.isTalletor(alex.getUniqueId()));
        // Expected values are movement 0.16, attack 10, knockback 1.5 and fly speed 0.18.
        assertEquals(0.16, value(alex, Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
        assertEquals(10, value(alex, Attribute.GENERIC_ATTACK_DAMAGE), 1e-9);
        assertEquals(1.5, value(alex, Attribute.GENERIC_ATTACK_KNOCKBACK), 1e-9);
        // All 1.5 of the knockback comes from the modifier keyed talletor:hc_knockback.
        assertEquals(1.5, alex.getAttribute(Attribute.GENERIC_ATTACK_KNOCKBACK)
                .getModifier(NamespacedKey.fromString("talletor:hc_knockback")).getAmount(), 1e-9);
        assertTrue(alex.getAllowFlight());
        assertEquals(0.18f, alex.getFlySpeed());
        play("/highclass remove Alex");
        assertFalse(plugin.getHighClassManager().isHighClass(alex.getUniqueId()));
        // Movement falls back to the base 0.1, not the Talletor 0.145, so removal leaves none of
        // the speed boost.
        assertEquals(0.1, value(alex, Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
    }
}
