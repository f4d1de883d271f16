package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.attribute.Attribute;
import org.junit.jupiter.api.Test;

class TalletorProgressionListenerTest extends PluginTest {

    @Test
    void levelTwentyFiveMakesATalletorHighClass() {
        play("join Alex", "/talletor give Alex", "level Alex 25");
        assertTrue(plugin.getHighClassManager().isHighClass(player("Alex").getUniqueId()));
        assertEquals(0.16, value(player("Alex"), Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
        assertPrinted("[title Alex] High Class Talletor | Your power has grown.");
        assertPrinted("[sound to Alex] ENTITY_ENDER_DRAGON_GROWL");
        assertPrinted("[to Alex] You have ascended to High Class Talletor rank.");
    }
}
