/*
 * Plugin entry point. onEnable creates the four tier managers and the data manager, registers
 * every listener, binds each command to one object acting as executor and tab completer, and
 * starts two repeating tasks. It owns the in-memory viltrumites set and exposes the managers and
 * three listeners through getters, which other classes use as shared state. onDisable saves all
 * data, then strips powers from online players in each tier.
 */
package com.talletor.plugin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * TalletorPlugin
 *
 * Main plugin class: registers the listeners, commands and repeating tasks,
 * and tracks which players are Viltrumites.
 */
public class TalletorPlugin extends JavaPlugin {

    /**
     * Set in onEnable; getInstance returns null before that.
     */
    private static TalletorPlugin instance;
    /**
     * Membership lives only in memory here. Besides the three accessors below, getViltrumites
     * hands out this same set, so changes made through it act on the live membership.
     */
    private final Set<UUID> viltrumites = new HashSet<>();
    private RedRushManager redRushManager;
    private HighClassManager highClassManager;
    /**
     * These listeners are kept as fields because other classes reach them through getters;
     * TalletorProgressionListener, for example, calls startDestructionTask on them.
     */
    private HighClassListener highClassListener;
    private GrandRegentManager grandRegentManager;
    private GrandRegentListener grandRegentListener;
    private ImmortalManager immortalManager;
    private ImmortalListener immortalListener;
    private PlayerDataManager playerDataManager;

    @Override
    public void onEnable() {
        instance = this;
        // Writes the bundled config.yml only if no config file exists yet, so edits to an existing
        // file are kept.
        saveDefaultConfig();

        // Managers are built first because the listeners, commands and tasks below take them as
        // constructor arguments.
        redRushManager = new RedRushManager();
        highClassManager = new HighClassManager();
        grandRegentManager = new GrandRegentManager();
        immortalManager = new ImmortalManager();
        playerDataManager = new PlayerDataManager(this);

        getServer().getPluginManager().registerEvents(new TalletorListener(this), this);
        getServer().getPluginManager().registerEvents(new FlightListener(this), this);
        getServer().getPluginManager().registerEvents(new RedRushListener(this, redRushManager), this);
        highClassListener = new HighClassListener(this, highClassManager);
        getServer().getPluginManager().registerEvents(highClassListener, this);
        grandRegentListener = new GrandRegentListener(this, grandRegentManager);
        getServer().getPluginManager().registerEvents(grandRegentListener, this);
        getServer().getPluginManager().registerEvents(new ImpactAbility(this), this);
        immortalListener = new ImmortalListener(this, immortalManager);
        getServer().getPluginManager().registerEvents(immortalListener, this);
        getServer().getPluginManager().registerEvents(new TalletorProgressionListener(this), this);
        getServer().getPluginManager().registerEvents(new NetherStarListener(this), this);

        TalletorCommand cmd = new TalletorCommand(this);
        // The same command object handles both execution and tab completion.
        getCommand("talletor").setExecutor(cmd);
        getCommand("talletor").setTabCompleter(cmd);

        RedRushCommand rrCmd = new RedRushCommand(this, redRushManager);
        getCommand("redrush").setExecutor(rrCmd);
        getCommand("redrush").setTabCompleter(rrCmd);

        HighClassCommand hcCmd = new HighClassCommand(this, highClassManager);
        getCommand("highclass").setExecutor(hcCmd);
        getCommand("highclass").setTabCompleter(hcCmd);

        GrandRegentCommand grCmd = new GrandRegentCommand(this, grandRegentManager);
        getCommand("grandregent").setExecutor(grCmd);
        getCommand("grandregent").setTabCompleter(grCmd);

        ImmortalCommand imCmd = new ImmortalCommand(this, immortalManager);
        getCommand("immortal").setExecutor(imCmd);
        getCommand("immortal").setTabCompleter(imCmd);

        // RegenTask runs every 20 ticks from the start and adds 20 to its own counter each run, so
        // its interval math depends on this period. The Red Rush haste task runs every 60 ticks.
        new RegenTask(this).runTaskTimer(this, 0L, 20L);
        new RedRushHasteTask(this, redRushManager).runTaskTimer(this, 0L, 60L);

        getLogger().info("TalletorPlugin enabled. Feel the strength of the Viltrum Empire.");
    }

    @Override
    public void onDisable() {
        // All player data is saved before any powers are removed.
        playerDataManager.saveAll();
        // getPlayer returns null for offline players, so only online players have powers stripped.
        // Only the viltrumites set is cleared; the manager sets are left as they are.
        for (UUID id : viltrumites) {
            Player player = getServer().getPlayer(id);
            if (player != null) TalletorPowers.removePowers(player);
        }
        viltrumites.clear();
        for (UUID id : redRushManager.getRedRushPlayers()) {
            Player player = getServer().getPlayer(id);
            if (player != null) RedRushPowers.removePowers(player);
        }
        for (UUID id : highClassManager.getHighClassPlayers()) {
            Player player = getServer().getPlayer(id);
            if (player != null) HighClassPowers.removePowers(player);
        }
        for (UUID id : grandRegentManager.getGrandRegents()) {
            Player player = getServer().getPlayer(id);
            if (player != null) GrandRegentPowers.removePowers(player);
        }
        // If any Red Rush player has slow time active, the server tick freeze is lifted once
        // through a console command.
        boolean anyFrozen = redRushManager.getRedRushPlayers().stream()
                .anyMatch(playerId -> redRushManager.isSlowTimeActive(playerId));
        if (anyFrozen) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tick unfreeze");
        }
        for (UUID id : immortalManager.getImmortals()) {
            Player player = getServer().getPlayer(id);
            if (player != null) ImmortalPowers.removePowers(player);
        }
        getLogger().info("TalletorPlugin disabled.");
    }

    /**
     * Set semantics make repeated adds or removes of the same UUID have no further effect.
     */
    public boolean isTalletor(UUID uuid) { return viltrumites.contains(uuid); }
    public void addTalletor(UUID uuid)   { viltrumites.add(uuid); }
    public void removeTalletor(UUID uuid){ viltrumites.remove(uuid); }
    public Set<UUID> getViltrumites()      { return viltrumites; }
    public RedRushManager getRedRushManager() { return redRushManager; }
    public HighClassManager getHighClassManager() { return highClassManager; }
    public HighClassListener getHighClassListener() { return highClassListener; }
    public GrandRegentManager getGrandRegentManager() { return grandRegentManager; }
    public GrandRegentListener getGrandRegentListener() { return grandRegentListener; }
    public ImmortalManager getImmortalManager() { return immortalManager; }
    public ImmortalListener getImmortalListener() { return immortalListener; }
    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }
    public static TalletorPlugin getInstance() { return instance; }
}
