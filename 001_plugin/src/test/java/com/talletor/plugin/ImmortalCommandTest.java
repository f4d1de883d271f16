/*
 * Checks that /immortal give starts at stage 0, that setstage applies the chosen stage's values,
 * and that setstage refuses stages other than 0, 1, 2 and 5, non-numbers and a missing stage.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ImmortalCommandTest extends PluginTest {

    @Test
    void giveStartsAtStageZeroAndSetStageAppliesThatStage() {
        play("join Alex", "/immortal give Alex");
        Player alex = player("Alex");
        assertTrue(plugin.getImmortalManager().isImmortal(alex.getUniqueId()));
        assertEquals(0, plugin.getImmortalManager().getRejuvStage(alex.getUniqueId()));
        play("/immortal setstage Alex 2", "/immortal status Alex");
        // Stage 2 values are movement 0.16, health 40, fly speed 0.18 and knockback 1.5.
        assertEquals(0.16, value(alex, Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
        assertEquals(40, alex.getHealth(), 1e-9);
        assertEquals(0.18f, alex.getFlySpeed());
        assertEquals(1.5, value(alex, Attribute.GENERIC_ATTACK_KNOCKBACK), 1e-9);
        assertPrinted("[console] Alex is The Immortal. (Stage 2)");
    }

    @Test
    void setStageRefusesOtherStagesAndNonNumbers() {
        play("join Alex", "/immortal give Alex", "/immortal setstage Alex 3", "/immortal setstage Alex two",
                "/immortal setstage Alex");
        assertPrinted("[console] Stage must be 0, 1, 2, or 5.");
        assertPrinted("[console] Invalid stage.");
        assertPrinted("[console] Usage: /immortal setstage <player> <0|1|2|5>");
        // None of the three refused lines moved the stage from 0.
        assertEquals(0, plugin.getImmortalManager().getRejuvStage(player("Alex").getUniqueId()));
    }
}
