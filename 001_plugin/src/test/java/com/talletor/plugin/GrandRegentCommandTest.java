/*
 * Checks that /grandregent give grants both Grand Regent and Talletor with that tier's attribute
 * values, and that remove restores max health and tells the player.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class GrandRegentCommandTest extends PluginTest {

    @Test
    void giveMakesGrandRegentAndTalletor() {
        play("join Alex", "/grandregent give Alex");
        Player alex = player("Alex");
        assertTrue(plugin.getGrandRegentManager().isGrandRegent(alex.getUniqueId()));
        assertTrue(plugin.isTalletor(alex.getUniqueId()));
        // Grand Regent brings Talletor with it but not High Class.
        assertFalse(plugin.getHighClassManager().isHighClass(alex.getUniqueId()));
        // Expected values are movement 0.175, attack 15, knockback 1.5 and max health 40, against
        // the default 20 that removal restores.
        assertEquals(0.175, value(alex, Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
        assertEquals(15, value(alex, Attribute.GENERIC_ATTACK_DAMAGE), 1e-9);
        assertEquals(1.5, value(alex, Attribute.GENERIC_ATTACK_KNOCKBACK), 1e-9);
        assertEquals(40, value(alex, Attribute.GENERIC_MAX_HEALTH), 1e-9);
        assertEquals(0.22f, alex.getFlySpeed(), 1e-6);
        play("/grandregent remove Alex");
        assertEquals(20, value(alex, Attribute.GENERIC_MAX_HEALTH), 1e-9);
        assertPrinted("[to Alex] Your Grand Regent powers have been removed.");
    }
}
