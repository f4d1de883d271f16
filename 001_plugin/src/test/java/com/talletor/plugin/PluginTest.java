package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.host.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Loads the plug-in into the stand-in server from its plugin.yml, as Paper does, and plays typed lines. */
abstract class PluginTest {

    @TempDir
    Path root;
    final List<String> out = new ArrayList<>();
    Server server;
    Console console;
    TalletorPlugin plugin;

    @BeforeEach
    void start() throws Exception {
        server = new Server(root.toFile(), out::add);
        // The plug-in is loaded from target/classes, so the main code must be compiled first.
        plugin = (TalletorPlugin) server.loadPlugin(new File("target/classes"));
        console = new Console(server);
    }

    /** Stops the server and starts a new one on the same folder, as after a restart. */
    void restart() throws Exception {
        // The new server starts on the same root folder, so saved player files and an edited
        // config.yml carry over.
        server.disablePlugins();
        start();
    }

    @AfterEach
    void noErrors() {
        // Any output line starting with [error] fails the test, even when every assert passed.
        assertEquals(List.of(), out.stream().filter(l -> l.startsWith("[error]")).toList());
    }

    /** Runs console lines; "wait n" ticks the server n times. */
    void play(String... lines) {
        for (String line : lines) {
            // Each line may ask for ticks, and they run before the next line.
            int ticks = console.run(line);
            for (int i = 0; i < ticks; i++) server.tick();
        }
    }

    Player player(String name) {
        return server.getPlayerExact(name);
    }

    LivingEntity mob(String name) {
        // Mobs are named by type and spawn number, such as zombie1 or pig2. The result is null
        // once the mob is gone.
        return (LivingEntity) server.getWorld().getEntities().stream()
                .filter(e -> e.getName().equals(name)).findFirst().orElse(null);
    }

    double value(LivingEntity entity, Attribute attribute) {
        return entity.getAttribute(attribute).getValue();
    }

    void assertPrinted(String text) {
        // Matches a substring anywhere in any output line.
        assertTrue(out.stream().anyMatch(l -> l.contains(text)), "no line has: " + text);
    }

    long count(String text) {
        return out.stream().filter(l -> l.contains(text)).count();
    }
}
