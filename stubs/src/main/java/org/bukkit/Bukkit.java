package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for the Paper API: static access to the running server. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    /**
     * Replaces any earlier server silently, unlike Bukkit, whose setServer throws once a server is
     * set.
     */
    static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() { return server; }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static int getCurrentTick() { return server.getCurrentTick(); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
}
