/*
 * Checks that a repeating heal gives every tier its own amount every three seconds, stops at max
 * health and skips dead players.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RegenTaskTest extends PluginTest {

    @Test
    void everyThreeSecondsEachTierHealsItsAmountUpToMaxButNotTheDead() {
        // The damage is KILL, which a Talletor takes in full, so each player starts from a known
        // health before the 60 ticks.
        play("join Tal", "join Hc", "join Gr", "join Im2", "join Im5", "join Full", "join Dead",
                "/talletor give Tal", "/highclass give Hc", "/grandregent give Gr",
                "/immortal give Im2", "/immortal setstage Im2 2", "/immortal give Im5", "/immortal setstage Im5 5",
                "/talletor give Full", "/talletor give Dead",
                "damage Tal 10 KILL", "damage Hc 10 KILL", "damage Gr 10 KILL", "damage Im2 10 KILL",
                "damage Im5 10 KILL", "damage Full 0.5 KILL", "damage Dead 20 KILL", "wait 60");
        // A plain Talletor heals 1, going from 10 to 11.
        assertEquals(11, player("Tal").getHealth(), 1e-9);
        assertEquals(13, player("Hc").getHealth(), 1e-9);   // Talletor 1 + High Class 2
        assertEquals(15, player("Gr").getHealth(), 1e-9);   // Talletor 1 + Grand Regent 4
        assertEquals(32, player("Im2").getHealth(), 1e-9);
        assertEquals(76, player("Im5").getHealth(), 1e-9);
        // Full was at 19.5 and stops at 20 instead of going past max.
        assertEquals(20, player("Full").getHealth(), 1e-9);
        // Dead stays at 0.
        assertEquals(0, player("Dead").getHealth(), 1e-9);
    }
}
