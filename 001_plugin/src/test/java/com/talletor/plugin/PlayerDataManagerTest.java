/*
 * Checks that a player's tier and Immortal stage are written to a per-player YAML file and read
 * back after the server restarts on the same folder.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PlayerDataManagerTest extends PluginTest {

    @Test
    void tierAndImmortalStageAreSavedAndComeBackAfterARestart() throws Exception {
        play("join Alex", "join Bo", "/highclass give Alex", "/immortal give Bo", "/immortal setstage Bo 2");
        UUID alex = player("Alex").getUniqueId();
        // Quitting writes plugins/Talletor/playerdata/<uuid>.yml, which stores the tier as class:
        // highclass.
        play("quit Alex");
        String saved = Files.readString(root.resolve("plugins/Talletor/playerdata/" + alex + ".yml"));
        assertTrue(saved.contains("class: highclass"));
        restart();
        // Bo never quit, so Bo's stage 2 can only come back through what was saved before or
        // during the restart.
        play("join Alex", "join Bo");
        assertTrue(plugin.getHighClassManager().isHighClass(player("Alex").getUniqueId()));
        assertTrue(plugin.isTalletor(player("Alex").getUniqueId()));
        assertPrinted("[to Alex] Your High Class powers are still active.");
        assertTrue(plugin.getImmortalManager().isImmortal(player("Bo").getUniqueId()));
        assertEquals(2, plugin.getImmortalManager().getRejuvStage(player("Bo").getUniqueId()));
    }

    @Test
    void aSavedGrandRegentComesBackAsTalletorAndGrandRegentOnly() throws Exception {
        // A saved Grand Regent comes back with Talletor as well but without High Class, and is
        // told the powers are still active.
        play("join Alex", "/grandregent give Alex", "quit Alex");
        restart();
        play("join Alex");
        UUID id = player("Alex").getUniqueId();
        assertTrue(plugin.isTalletor(id));
        assertTrue(plugin.getGrandRegentManager().isGrandRegent(id));
        assertFalse(plugin.getHighClassManager().isHighClass(id));
        assertPrinted("[to Alex] Your Grand Regent powers are still active.");
    }
}
