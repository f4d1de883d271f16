/*
 * Checks two sneaking moves of a Talletor: a fall of 30 blocks or more while looking down makes an
 * explosion crater, and a jump while looking up launches the player, with flight returning later.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ImpactAbilityTest extends PluginTest {

    @Test
    void sneakingFallOfThirtyOrMoreLookingDownMakesACrater() {
        // Pitch 90 looks straight down, and the fall from 100 to 64 covers 36 blocks.
        play("join Alex", "/talletor give Alex", "sneak Alex on", "look Alex 0 90",
                "move Alex 0 100 0 air", "move Alex 0 64 0 ground");
        assertPrinted("[explosion] power 3.74 at 0.00 64.00 0.00, breaks blocks");
        assertPrinted("[actionbar Alex] Impact!");
    }

    @Test
    void sneakLookUpAndJumpLaunchesThenFlightReturns() {
        // The launch sets velocity Y to 3.2 and takes flight away; 25 ticks later the player is
        // flying again at 0.12.
        play("join Alex", "/talletor give Alex", "sneak Alex on", "look Alex 0 -90", "move Alex 0 65 0 air");
        Player alex = player("Alex");
        assertEquals(3.2, alex.getVelocity().getY(), 1e-9);
        assertFalse(alex.getAllowFlight());
        play("wait 25");
        assertTrue(alex.isFlying());
        assertEquals(0.12f, alex.getFlySpeed(), 1e-6);
        assertPrinted("[actionbar Alex] Launched!");
    }
}
