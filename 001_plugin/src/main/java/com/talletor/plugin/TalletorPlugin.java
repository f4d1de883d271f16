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

    private static TalletorPlugin instance;
    private final Set<UUID> viltrumites = new HashSet<>();
    private com.talletor.plugin.RedRushManager redRushManager;
    private com.talletor.plugin.HighClassManager highClassManager;
    private com.talletor.plugin.HighClassListener highClassListener;
    private com.talletor.plugin.GrandRegentManager grandRegentManager;
    private com.talletor.plugin.GrandRegentListener grandRegentListener;
    private com.talletor.plugin.ImmortalManager immortalManager;
    private com.talletor.plugin.ImmortalListener immortalListener;
    private com.talletor.plugin.PlayerDataManager playerDataManager;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        redRushManager = new com.talletor.plugin.RedRushManager();
        highClassManager = new com.talletor.plugin.HighClassManager();
        grandRegentManager = new com.talletor.plugin.GrandRegentManager();
        immortalManager = new com.talletor.plugin.ImmortalManager();
        playerDataManager = new com.talletor.plugin.PlayerDataManager(this);

        getServer().getPluginManager().registerEvents(new TalletorListener(this), this);
        getServer().getPluginManager().registerEvents(new FlightListener(this), this);
        getServer().getPluginManager().registerEvents(new com.talletor.plugin.RedRushListener(this, redRushManager), this);
        highClassListener = new com.talletor.plugin.HighClassListener(this, highClassManager);
        getServer().getPluginManager().registerEvents(highClassListener, this);
        grandRegentListener = new com.talletor.plugin.GrandRegentListener(this, grandRegentManager);
        getServer().getPluginManager().registerEvents(grandRegentListener, this);
        getServer().getPluginManager().registerEvents(new ImpactAbility(this), this);
        immortalListener = new com.talletor.plugin.ImmortalListener(this, immortalManager);
        getServer().getPluginManager().registerEvents(immortalListener, this);
        getServer().getPluginManager().registerEvents(new TalletorProgressionListener(this), this);
        getServer().getPluginManager().registerEvents(new NetherStarListener(this), this);

        TalletorCommand cmd = new TalletorCommand(this);
        getCommand("talletor").setExecutor(cmd);
        getCommand("talletor").setTabCompleter(cmd);

        com.talletor.plugin.RedRushCommand rrCmd = new com.talletor.plugin.RedRushCommand(this, redRushManager);
        getCommand("redrush").setExecutor(rrCmd);
        getCommand("redrush").setTabCompleter(rrCmd);

        com.talletor.plugin.HighClassCommand hcCmd = new com.talletor.plugin.HighClassCommand(this, highClassManager);
        getCommand("highclass").setExecutor(hcCmd);
        getCommand("highclass").setTabCompleter(hcCmd);

        com.talletor.plugin.GrandRegentCommand grCmd = new com.talletor.plugin.GrandRegentCommand(this, grandRegentManager);
        getCommand("grandregent").setExecutor(grCmd);
        getCommand("grandregent").setTabCompleter(grCmd);

        com.talletor.plugin.ImmortalCommand imCmd = new com.talletor.plugin.ImmortalCommand(this, immortalManager);
        getCommand("immortal").setExecutor(imCmd);
        getCommand("immortal").setTabCompleter(imCmd);

        new RegenTask(this).runTaskTimer(this, 0L, 20L);
        new com.talletor.plugin.RedRushHasteTask(this, redRushManager).runTaskTimer(this, 0L, 60L);

        getLogger().info("TalletorPlugin enabled. Feel the strength of the Viltrum Empire.");
    }

    @Override
    public void onDisable() {
        playerDataManager.saveAll();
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

    public boolean isTalletor(UUID uuid) { return viltrumites.contains(uuid); }
    public void addTalletor(UUID uuid)   { viltrumites.add(uuid); }
    public void removeTalletor(UUID uuid){ viltrumites.remove(uuid); }
    public Set<UUID> getViltrumites()      { return viltrumites; }
    public com.talletor.plugin.RedRushManager getRedRushManager() { return redRushManager; }
    public com.talletor.plugin.HighClassManager getHighClassManager() { return highClassManager; }
    public com.talletor.plugin.HighClassListener getHighClassListener() { return highClassListener; }
    public com.talletor.plugin.GrandRegentManager getGrandRegentManager() { return grandRegentManager; }
    public com.talletor.plugin.GrandRegentListener getGrandRegentListener() { return grandRegentListener; }
    public com.talletor.plugin.ImmortalManager getImmortalManager() { return immortalManager; }
    public com.talletor.plugin.ImmortalListener getImmortalListener() { return immortalListener; }
    public com.talletor.plugin.PlayerDataManager getPlayerDataManager() { return playerDataManager; }
    public static TalletorPlugin getInstance() { return instance; }
}
