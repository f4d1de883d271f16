/*
 * Checks that take-off plays a phantom flap at the player's spot, and that fly speed depends on
 * tier and on sprinting, using console lines played into the test server.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class FlightListenerTest extends PluginTest {

    @Test
    void takeOffFlapsAndFlySpeedFollowsTierAndSprint() {
        play("join Alex", "join Gr", "/talletor give Alex", "/grandregent give Gr", "fly Alex on", "fly Gr on");
        assertPrinted("[sound] ENTITY_PHANTOM_FLAP at 0.00 64.00 0.00");
        Player alex = player("Alex"), gr = player("Gr");
        play("sprint Alex on", "sprint Gr on");
        // Sprinting raises a Talletor from 0.12 to 0.22 and a Grand Regent from 0.22 to 0.36.
        assertEquals(0.22f, alex.getFlySpeed(), 1e-6);
        assertEquals(0.36f, gr.getFlySpeed(), 1e-6);
        play("sprint Alex off", "sprint Gr off");
        assertEquals(0.12f, alex.getFlySpeed(), 1e-6);
        assertEquals(0.22f, gr.getFlySpeed(), 1e-6);
        // Speed and sprint are set on the player directly, with no sprint line, so only the 40
        // airborne moves can bring the speed back to the sprinting value of 0.22.
        alex.setFlySpeed(0.5f);
        alex.setSprinting(true);
        for (int i = 1; i <= 40; i++) play("move Alex 0 " + (64 + i) + " 0 air");
        assertEquals(0.22f, alex.getFlySpeed(), 1e-6);
        assertTrue(count("[particle] CLOUD x2") > 0);
    }
}
