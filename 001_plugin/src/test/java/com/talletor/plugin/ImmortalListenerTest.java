/*
 * Checks the Immortal's damage cut by stage and its Dash ability, triggered by F. It also covers
 * the one-time death protection at stage 0 and near-death rejuvenation, which raises the stage or
 * gives a full heal at stage 5. Finally it checks the drop to stage 1 on respawn, using wait lines
 * to run the scheduled steps.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class ImmortalListenerTest extends PluginTest {

    /**
     * Reads the player's current rejuvenation stage from the Immortal manager.
     */
    private int stage(String name) {
        return plugin.getImmortalManager().getRejuvStage(player(name).getUniqueId());
    }

    @Test
    void damageIsCutByStage() {
        play("join S0", "join S1", "join S2", "join S5", "/immortal give S0", "/immortal give S1", "/immortal give S2",
                "/immortal give S5", "/immortal setstage S1 1", "/immortal setstage S2 2", "/immortal setstage S5 5",
                "damage S0 10 FIRE", "damage S1 10 FIRE", "damage S2 10 FIRE", "damage S5 10 FIRE", "damage S1 5 FALL");
        // S0 loses the whole 10 (20 to 10), S2 loses only 7.5 of its 40 and S5 only 4.5 of its 80;
        // S1 loses 8.5 over its fire and fall hits.
        assertEquals(10, player("S0").getHealth(), 1e-9);
        assertEquals(11.5, player("S1").getHealth(), 1e-9);
        assertEquals(32.5, player("S2").getHealth(), 1e-9);
        assertEquals(75.5, player("S5").getHealth(), 1e-9);
    }

    @Test
    void dashHasNoPowerAtStageZeroThenHitsAndBreaksBlocksByStage() {
        play("join Alex", "/immortal give Alex", "f Alex");
        assertPrinted("[to Alex] You have no powers yet. Die to rejuvenate.");
        // At stage 1, the dash removes the zombie in front but leaves the stone beside its path.
        play("/immortal setstage Alex 1", "spawn ZOMBIE 0 64 1", "block 1 64 1 STONE", "f Alex", "wait 1");
        assertTrue(mob("zombie1") == null);
        assertEquals(Material.STONE, server.getWorld().getType(1, 64, 1));
        // At stage 5, the same dash also breaks the stone; the pig and skeleton continue the
        // numbering as pig2 and skeleton3.
        play("/immortal setstage Alex 5", "spawn PIG 0 64 1", "f Alex", "wait 1");
        assertEquals(Material.AIR, server.getWorld().getType(1, 64, 1));
        assertTrue(mob("pig2") == null);
        play("spawn SKELETON 0 64 1", "f Alex", "wait 1");
        assertTrue(mob("skeleton3") == null);
    }

    @Test
    void aDashStraightUpBreaksTheBlocksAbove() {
        // Pitch -90 looks straight up, so the dash must break the stone two blocks above the
        // player's feet.
        play("join Alex", "/immortal give Alex", "/immortal setstage Alex 2", "block 0 66 0 STONE", "look Alex 0 -90",
                "f Alex");
        player("Alex").setVelocity(new Vector(0, 2, 0)); // a server drops the tiny sideways part of such a velocity
        play("wait 1");
        assertEquals(Material.AIR, server.getWorld().getType(0, 66, 0));
    }

    @Test
    void dashAgainWithinItsCooldownIsRefused() {
        // A second F in the same tick is refused and reports 2 seconds left.
        play("join Alex", "/immortal give Alex", "/immortal setstage Alex 1", "f Alex", "f Alex");
        assertPrinted("[to Alex] Dash on cooldown: 2s remaining.");
    }

    @Test
    void lethalDamageAtStageZeroIsSurvivedOnceThenStageOne() {
        // At stage 0, a lethal 25 leaves 1 health, and one tick later the player is at stage 1
        // with 20 health.
        play("join Alex", "/immortal give Alex", "damage Alex 25 FIRE");
        Player alex = player("Alex");
        assertEquals(1, alex.getHealth(), 1e-9);
        assertPrinted("[to Alex] DEATH PROTECTION! Rejuvenating...");
        play("wait 1");
        assertEquals(1, stage("Alex"));
        assertEquals(20, alex.getHealth(), 1e-9);
        // Setting stage 0 again does not restore the protection, and the same hit now kills.
        play("/immortal setstage Alex 0", "damage Alex 25 FIRE");
        assertTrue(alex.isDead());
    }

    @Test
    void threeSecondsNearDeathRejuvenatesToTheNextStage() {
        // At stage 1, a 20-point hit leaves the player alive but near death, which the action bar
        // shows.
        play("join Alex", "/immortal give Alex", "/immortal setstage Alex 1", "damage Alex 20 FIRE", "wait 1");
        assertPrinted("[actionbar Alex] NEAR DEATH — Rejuvenating...");
        // After about three seconds (61 ticks in all), the stage rises to 2 and health fills to
        // that stage's 40.
        play("wait 60");
        assertEquals(2, stage("Alex"));
        assertEquals(40, player("Alex").getHealth(), 1e-9);
        assertPrinted("[to Alex] REJUVENATED to Stage 2! Stronger than before.");
    }

    @Test
    void nearDeathAtStageFiveHealsFullyInsteadOfRising() {
        // Stage 5 has no higher stage, so after the same wait the stage stays at 5 and health
        // fills to 80.
        play("join Alex", "/immortal give Alex", "/immortal setstage Alex 5", "damage Alex 170 FIRE", "wait 61");
        assertEquals(5, stage("Alex"));
        assertEquals(80, player("Alex").getHealth(), 1e-9);
        assertPrinted("[to Alex] REJUVENATION SURGE! Fully healed.");
    }

    @Test
    void respawnDropsToStageOneAndFlySpeedFollowsStageAndSprint() {
        // Dying at stage 2 and respawning drops the player to stage 1, with movement 0.125.
        play("join Alex", "/immortal give Alex", "/immortal setstage Alex 2", "damage Alex 100 KILL", "respawn Alex", "wait 2");
        Player alex = player("Alex");
        UUID id = alex.getUniqueId();
        assertEquals(1, plugin.getImmortalManager().getRejuvStage(id));
        assertEquals(0.125, value(alex, Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
        assertPrinted("[to Alex] Your Immortal stage was reset to Stage 1 due to death.");
        play("fly Alex on", "move Alex 0 70 0 air");
        assertEquals(0.12f, alex.getFlySpeed(), 1e-6);
        // Sprint is set directly, so only the next airborne move raises fly speed from 0.12 to
        // 0.22.
        alex.setSprinting(true);
        play("move Alex 0 71 0 air");
        assertEquals(0.22f, alex.getFlySpeed(), 1e-6);
    }
}
