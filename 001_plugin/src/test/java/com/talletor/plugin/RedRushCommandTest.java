/*
 * Checks that /redrush give sets Red Rush and raises step height, that status reports it, and that
 * a bare /redrush run by the player turns it off again.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class RedRushCommandTest extends PluginTest {

    @Test
    void giveSetsRedRushAndRaisesStepHeight() {
        play("join Alex", "/redrush give Alex", "/redrush status Alex");
        Player alex = player("Alex");
        assertTrue(plugin.getRedRushManager().isRedRush(alex.getUniqueId()));
        // Step height rises from the default 0.6 to 1.2.
        assertEquals(1.2, value(alex, Attribute.GENERIC_STEP_HEIGHT), 1e-9);
        assertPrinted("[to Alex] Red Rush activated. Sprint to move at superhuman speed.");
        assertPrinted("[console] Alex is Red Rush.");
        // A bare /redrush from the player toggles the power, here off, and step height returns to
        // 0.6.
        play("as Alex /redrush");
        assertFalse(plugin.getRedRushManager().isRedRush(alex.getUniqueId()));
        assertEquals(0.6, value(alex, Attribute.GENERIC_STEP_HEIGHT), 1e-9);
    }
}
