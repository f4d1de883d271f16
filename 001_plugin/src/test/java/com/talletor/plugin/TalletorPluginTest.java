/*
 * Checks plug-in start and stop on the stub server through PluginTest's helpers. Enabling must
 * copy the bundled config.yml unchanged and bind each checked command to its handler. Disabling
 * must undo the powers three players were given, save player data and send a tick unfreeze.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class TalletorPluginTest extends PluginTest {

    @Test
    void enableWritesTheConfigAndRegistersTheCommands() throws Exception {
        Path config = root.resolve("plugins/Talletor/config.yml");
        try (InputStream jarDefaults = getClass().getResourceAsStream("/config.yml")) {
            // The whole text is compared, so reordering keys or dropping comments while writing
            // the defaults fails here.
            assertEquals(new String(jarDefaults.readAllBytes()), Files.readString(config));
        }
        assertInstanceOf(TalletorCommand.class, server.getPluginCommand("talletor").getExecutor());
        // For redrush the completer is checked rather than the executor, so RedRushCommand must
        // also be registered as the completer.
        assertInstanceOf(RedRushCommand.class, server.getPluginCommand("redrush").getTabCompleter());
        assertInstanceOf(HighClassCommand.class, server.getPluginCommand("highclass").getExecutor());
        assertInstanceOf(GrandRegentCommand.class, server.getPluginCommand("grandregent").getExecutor());
        assertInstanceOf(ImmortalCommand.class, server.getPluginCommand("immortal").getExecutor());
        assertPrinted("[Talletor] TalletorPlugin enabled. Feel the strength of the Viltrum Empire.");
    }

    @Test
    void disableSavesStripsPowersAndUnfreezes() {
        play("join Alex", "join Bo", "join Cy", "/talletor give Alex", "/redrush give Bo", "f Bo",
                "/immortal give Cy", "/immortal setstage Cy 2");
        Player alex = player("Alex"), bo = player("Bo"), cy = player("Cy");
        server.disablePlugins();
        assertFalse(alex.getAllowFlight());
        // 0.1, 0.6 and 20 are the stubs' base values for these attributes, so every power modifier
        // must be gone.
        assertEquals(0.1, value(alex, Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
        assertEquals(0.6, value(bo, Attribute.GENERIC_STEP_HEIGHT), 1e-9);
        assertEquals(20, value(cy, Attribute.GENERIC_MAX_HEALTH));
        assertTrue(new File(root.toFile(), "plugins/Talletor/playerdata/" + alex.getUniqueId() + ".yml").exists());
        // Server prints this line whenever a tick unfreeze command is dispatched.
        assertPrinted("[server] tick unfreeze");
        assertPrinted("[Talletor] TalletorPlugin disabled.");
    }
}
