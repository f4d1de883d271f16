/*
 * Checks the High Class Sonic Clap, triggered by F, against fire and mobs inside and outside its
 * reach, along with its 3-second cooldown. It also checks that a flying sprint breaks blocks ahead
 * for the High Class, Grand Regent and Immortal tiers, but never bedrock or barrier.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class HighClassListenerTest extends PluginTest {

    @Test
    void sonicClapPutsOutFiresAndHurtsAndPushesWithinTwelve() {
        // The fire and zombie 13 blocks away are out of reach, while the fire at 5 is put out and
        // the zombie at 3 drops from 20 to 12 and is pushed toward +x.
        play("join Alex", "/highclass give Alex", "block 5 64 0 FIRE", "block 0 64 13 FIRE",
                "spawn ZOMBIE 3 64 0", "spawn ZOMBIE 0 64 13", "f Alex");
        assertEquals(Material.AIR, server.getWorld().getType(5, 64, 0));
        assertEquals(Material.FIRE, server.getWorld().getType(0, 64, 13));
        assertEquals(12, mob("zombie1").getHealth(), 1e-9);
        assertTrue(mob("zombie1").getVelocity().getX() > 0);
        assertEquals(20, mob("zombie2").getHealth(), 1e-9);
        assertPrinted("[to Alex] SONIC CLAP! (3s cooldown)");
    }

    @Test
    void sonicClapAgainWithinThreeSecondsIsRefused() {
        // Health is still 12 after the refused second clap, which shows that only the first clap
        // hit.
        play("join Alex", "/highclass give Alex", "spawn ZOMBIE 3 64 0", "f Alex", "f Alex");
        assertPrinted("[to Alex] Sonic Clap on cooldown: ");
        assertEquals(12, mob("zombie1").getHealth(), 1e-9);
    }

    @Test
    void flyingSprintBreaksBlocksAheadButNotIndestructibleOnes() {
        // Each tier runs at its own x (0, 100, 200) so the setups do not reach one another;
        // entries after the second are the commands that create that tier.
        for (String[] tier : new String[][]{{"Hc", "0", "/highclass give Hc"}, {"Gr", "100", "/grandregent give Gr"},
                {"Im", "200", "/immortal give Im", "/immortal setstage Im 2"}}) {
            String name = tier[0];
            int x = Integer.parseInt(tier[1]);
            play("join " + name, "move " + name + " " + x + " 64 0");
            play(java.util.Arrays.copyOfRange(tier, 2, tier.length));
            // The stone ahead at z 2 must break, while the bedrock beside it and the barrier above
            // stay.
            play("block " + x + " 64 2 STONE", "block " + (x + 1) + " 64 2 BEDROCK", "block " + x + " 66 1 BARRIER",
                    "spawn ZOMBIE " + x + " 64 2", "fly " + name + " on", "sprint " + name + " on", "wait 1");
            assertEquals(Material.AIR, server.getWorld().getType(x, 64, 2), name);
            assertEquals(Material.BEDROCK, server.getWorld().getType(x + 1, 64, 2), name);
            assertEquals(Material.BARRIER, server.getWorld().getType(x, 66, 1), name);
            play("sprint " + name + " off");
        }
        // Zombies are named in spawn order, one per tier; the High Class and Grand Regent sprints
        // each cost theirs 6 health.
        assertEquals(14, mob("zombie1").getHealth(), 1e-9);
        assertEquals(14, mob("zombie2").getHealth(), 1e-9);
        assertEquals(20, mob("zombie3").getHealth(), 1e-9); // The Immortal hurts what is ahead only at stage 5
    }
}
