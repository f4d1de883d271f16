/*
 * Drives a Talletor through player levels and checks the ranks the progression listener gives: 25
 * makes High Class, 50 makes Grand Regent, and falling below each threshold steps back down while
 * the Talletor power stays. Ranks are read as three flags and also shown by flying into stone.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.attribute.Attribute;
import org.junit.jupiter.api.Test;

class TalletorProgressionListenerTest extends PluginTest {

    @Test
    void levelTwentyFiveMakesATalletorHighClass() {
        play("join Alex", "/talletor give Alex", "level Alex 25");
        assertTrue(plugin.getHighClassManager().isHighClass(player("Alex").getUniqueId()));
        // 0.16 here, against 0.145 for a plain Talletor at level 24, shows the High Class speed
        // bonus.
        assertEquals(0.16, value(player("Alex"), Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
        assertPrinted("[title Alex] High Class Talletor | Your power has grown.");
        assertPrinted("[sound to Alex] ENTITY_ENDER_DRAGON_GROWL");
        assertPrinted("[to Alex] You have ascended to High Class Talletor rank.");
    }

    @Test
    void levelsRiseToGrandRegentAndStepBackDownStayingATalletor() {
        play("join Alex", "/talletor give Alex", "level Alex 25");
        UUID id = player("Alex").getUniqueId();
        assertEquals(List.of(true, true, false), tiers(id));
        // The count is cumulative over the run, so the expected value rises by one per call: 1, 2,
        // 3.
        assertEquals(1, flyIntoStone());
        play("level Alex 50");
        // The ranks are exclusive: at Grand Regent the High Class flag turns false.
        assertEquals(List.of(true, false, true), tiers(id));
        assertPrinted("[title Alex] Grand Regent | You stand above all Viltrumites.");
        assertEquals(2, flyIntoStone());
        play("level Alex 49");
        assertEquals(List.of(true, true, false), tiers(id));
        assertEquals(3, flyIntoStone());
        play("as Alex /highclass status");
        assertPrinted("[to Alex] Alex is High Class.");
        play("level Alex 24");
        assertEquals(List.of(true, false, false), tiers(id));
        assertEquals(0.145, value(player("Alex"), Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
        // Falling from Grand Regent straight to level 0 must clear both ranks in one step, not
        // stop at High Class.
        play("level Alex 25", "level Alex 50", "level Alex 0");
        assertEquals(List.of(true, false, false), tiers(id));
    }

    /** Flies and sprints Alex into a stone ahead; how many times such a stone has been broken. */
    private long flyIntoStone() {
        play("block 0 65 1 STONE", "fly Alex on", "sprint Alex on", "wait 4");
        return count("[block] 0 65 1 STONE -> AIR");
    }

    /** Talletor, High Class, Grand Regent. */
    private List<Boolean> tiers(UUID id) {
        return List.of(plugin.isTalletor(id), plugin.getHighClassManager().isHighClass(id),
                plugin.getGrandRegentManager().isGrandRegent(id));
    }
}
