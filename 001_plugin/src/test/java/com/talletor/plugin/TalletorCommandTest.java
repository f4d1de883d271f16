package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class TalletorCommandTest extends PluginTest {

    @Test
    void consoleGiveMakesAnOnlinePlayerATalletor() {
        play("join Alex", "/talletor give Alex");
        Player alex = player("Alex");
        assertTrue(plugin.isTalletor(alex.getUniqueId()));
        assertTrue(alex.getAllowFlight());
        assertEquals(0.145, value(alex, Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
        assertPrinted("[console] Granted Talletor powers to Alex.");
    }
}
