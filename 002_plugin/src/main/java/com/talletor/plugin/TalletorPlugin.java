/*
 * Serves as the Bukkit entry point for four player groups. On enable it creates the three managers
 * first, then registers listeners and commands that receive this plugin or those managers, and
 * starts the regeneration and haste timers. The Viltrumite roster is an in-memory set of UUIDs
 * held here and read or changed by other classes through the helper methods. On disable it strips
 * powers from every online member of each group. A static instance lets static code such as
 * TalletorPowers reach the config.
 */
package com.talletor.plugin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class TalletorPlugin extends JavaPlugin {

    /**
     * Null until onEnable runs; static helpers read the plugin config through it.
     */
    private static TalletorPlugin instance;

    // Tracks which players are Viltrumites
    private final Set<UUID> viltrumites = new HashSet<>();

    // Red Rush ascension system
    private RedRushManager redRushManager;

    // High Class System
    private HighClassManager highClassManager;
    private HighClassListener highClassListener;

    // Grand Regent System
    private GrandRegentManager grandRegentManager;
    private GrandRegentListener grandRegentListener;

    @Override
    public void onEnable() {
        // Assigned before anything else so code reached during enabling can already call
        // getInstance.
        instance = this;

        saveDefaultConfig();

        // Built before any listener or command because their constructors take these managers.
        redRushManager = new RedRushManager();
        highClassManager = new HighClassManager();
        grandRegentManager = new GrandRegentManager();

        // Register event listeners
        getServer().getPluginManager().registerEvents(new TalletorListener(this), this);
        getServer().getPluginManager().registerEvents(new FlightListener(this), this);
        getServer().getPluginManager().registerEvents(new RedRushListener(this, redRushManager), this);
        highClassListener = new HighClassListener(this, highClassManager);
        getServer().getPluginManager().registerEvents(highClassListener, this);
        grandRegentListener = new GrandRegentListener(this, grandRegentManager);
        getServer().getPluginManager().registerEvents(grandRegentListener, this);
        // Talletor core powers
        getServer().getPluginManager().registerEvents(new ImpactAbility(this), this);

        // Register commands
        TalletorCommand talletorCmd = new TalletorCommand(this);
        // Bukkit's getCommand returns null for a name not declared in the plugin descriptor, so
        // each command name used here must be listed there.
        getCommand("talletor").setExecutor(talletorCmd);
        getCommand("talletor").setTabCompleter(talletorCmd);

        RedRushCommand redRushCmd = new RedRushCommand(this, redRushManager);
        getCommand("redrush").setExecutor(redRushCmd);
        getCommand("redrush").setTabCompleter(redRushCmd);

        HighClassCommand highClassCmd = new HighClassCommand(this, highClassManager);
        getCommand("highclass").setExecutor(highClassCmd);
        getCommand("highclass").setTabCompleter(highClassCmd);

        GrandRegentCommand grandRegentCmd = new GrandRegentCommand(this, grandRegentManager);
        getCommand("grandregent").setExecutor(grandRegentCmd);
        getCommand("grandregent").setTabCompleter(grandRegentCmd);

        // Passive regeneration task, runs every second
        new RegenTask(this).runTaskTimer(this, 0L, 20L);

        // Red Rush passive haste task, runs every 3 s
        new RedRushHasteTask(this, redRushManager).runTaskTimer(this, 0L, 60L);

        getLogger().info("TalletorPlugin enabled. Feel the strength of the Viltrum Empire.");
    }

    @Override
    public void onDisable() {
        // Clean up: remove Talletor powers for any online Viltrumites on shutdown
        for (UUID uuid : viltrumites) {
            // getPlayer returns null for offline players, so only online players have their
            // attributes reset.
            Player p = getServer().getPlayer(uuid);
            if (p != null) {
                TalletorPowers.removePowers(p);
            }
        }
        // Nothing here saves this set, so clearing it means every Viltrumite status is lost and
        // the roster starts empty on the next enable.
        viltrumites.clear();

        // Clean up: remove Red Rush powers for any online Red Rush players on shutdown
        for (UUID uuid : redRushManager.getRedRushPlayers()) {
            Player p = getServer().getPlayer(uuid);
            if (p != null) {
                RedRushPowers.removePowers(p);
            }
        }

        // Clean up: remove High Class powers for any online High Class players on shutdown
        for (UUID uuid : highClassManager.getHighClassPlayers()) {
            Player p = getServer().getPlayer(uuid);
            if (p != null) {
                HighClassPowers.removePowers(p);
            }
        }

        // Clean up: remove Grand Regent powers for any online Grand Regents on shutdown
        for (UUID uuid : grandRegentManager.getGrandRegents()) {
            Player p = getServer().getPlayer(uuid);
            if (p != null) {
                GrandRegentPowers.removePowers(p);
            }
        }

        getLogger().info("TalletorPlugin disabled.");
    }

    // ------------------------------------------------------------------ //
    //  API-like helpers used across the plugin
    // ------------------------------------------------------------------ //

    public boolean isTalletor(UUID uuid) {
        // Membership is only a set lookup; a UUID that was never added gives false.
        return viltrumites.contains(uuid);
    }

    /**
     * Adding an existing UUID changes nothing, and this only records membership; callers apply the
     * powers themselves, e.g. via TalletorPowers.applyPowers.
     */
    public void addTalletor(UUID uuid) {
        viltrumites.add(uuid);
    }

    /**
     * Removing only drops membership; any attribute modifiers already on the player stay until
     * TalletorPowers.removePowers is called.
     */
    public void removeTalletor(UUID uuid) {
        viltrumites.remove(uuid);
    }

    /**
     * Returns the live set itself, so changes made through it alter membership directly; changing
     * it while iterating it throws ConcurrentModificationException.
     */
    public Set<UUID> getViltrumites() {
        return viltrumites;
    }

    public RedRushManager getRedRushManager() {
        return redRushManager;
    }

    public HighClassManager getHighClassManager() {
        return highClassManager;
    }

    public HighClassListener getHighClassListener() {
        return highClassListener;
    }

    public GrandRegentManager getGrandRegentManager() {
        return grandRegentManager;
    }

    public GrandRegentListener getGrandRegentListener() {
        return grandRegentListener;
    }

    /**
     * Returns null if called before onEnable has run.
     */
    public static TalletorPlugin getInstance() {
        return instance;
    }
}
