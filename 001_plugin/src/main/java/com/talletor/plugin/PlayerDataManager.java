/*
 * Keeps a single class name and an immortal stage per player, and restores them into the plugin's
 * managers. save collapses the player's memberships to one class using the first-match order in
 * resolveClass, then overwrites the file. load clears all five memberships and rebuilds them from
 * that stored name. saveAll saves every player found in any manager's set, so a player in several
 * sets is written once per set with the same result.
 */
package com.talletor.plugin;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Saves and loads each player's class + Immortal rejuvenation stage
 * to playerdata/UUID.yml in the plugin's data folder.
 */
public class PlayerDataManager {

    private final TalletorPlugin plugin;
    private final File dataFolder;

    public PlayerDataManager(TalletorPlugin plugin) {
        this.plugin     = plugin;
        this.dataFolder = new File(plugin.getDataFolder(), "playerdata");
        // The folder is created when the manager is built, before any save.
        if (!dataFolder.exists()) dataFolder.mkdirs();
    }

    // ── Save ─────────────────────────────────────────────────

    public void save(UUID uuid) {
        // Store the player's highest class and Immortal stage
        String playerClass = resolveClass(uuid);
        // The stage is written for every class, but load only applies it when the class is
        // "immortal".
        int immortalStage = plugin.getImmortalManager().getRejuvStage(uuid);

        File file = fileFor(uuid);
        // A fresh config replaces the whole file, so any other keys stored there are lost on save.
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("class", playerClass);
        cfg.set("immortal-stage", immortalStage);

        try {
            cfg.save(file);
        } catch (IOException e) {
            // A failure is only logged. Nothing is thrown, and the in-memory state is unchanged.
            plugin.getLogger().severe("Failed to save playerdata for " + uuid + ": " + e.getMessage());
        }
    }

    public void saveAll() {
        // Save everyone who has a class or Immortal stage set
        for (UUID uuid : plugin.getViltrumites())                          save(uuid);
        for (UUID uuid : plugin.getHighClassManager().getHighClassPlayers())   save(uuid);
        for (UUID uuid : plugin.getGrandRegentManager().getGrandRegents())  save(uuid);
        for (UUID uuid : plugin.getRedRushManager().getRedRushPlayers())      save(uuid);
        for (UUID uuid : plugin.getImmortalManager().getImmortals())          save(uuid);
    }

    // ── Load ─────────────────────────────────────────────────

    public void load(UUID uuid) {
        File file = fileFor(uuid);
        // Returning early means a player with no file keeps whatever memberships they already had,
        // because the clearing below is skipped.
        if (!file.exists()) return; // new player, nothing to restore

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        String playerClass  = cfg.getString("class", "none");
        int    immortalStage = cfg.getInt("immortal-stage", 0);

        // First clear any existing state (defensive)
        plugin.removeTalletor(uuid);
        // Any unrecognised class string ends with all memberships cleared.
        plugin.getHighClassManager().removeHighClass(uuid);
        plugin.getGrandRegentManager().removeGrandRegent(uuid);
        plugin.getRedRushManager().removeRedRush(uuid);
        plugin.getImmortalManager().removeImmortal(uuid);

        // Then restore from file
        switch (playerClass) {
            case "talletor"   -> plugin.addTalletor(uuid);
            // highclass and grandregent also restore talletor, because in resolveClass they
            // outrank talletor. redrush and immortal do not.
            case "highclass"    -> {
                plugin.addTalletor(uuid);
                plugin.getHighClassManager().addHighClass(uuid);
            }
            case "grandregent"  -> {
                plugin.addTalletor(uuid);
                plugin.getGrandRegentManager().addGrandRegent(uuid);
            }
            case "redrush"      -> plugin.getRedRushManager().addRedRush(uuid);
            case "immortal"     -> {
                plugin.getImmortalManager().addImmortal(uuid);
                plugin.getImmortalManager().setRejuvStage(uuid, immortalStage);
            }
            default -> { } // "none" — nothing to restore
        }
    }

    // ── Helpers ──────────────────────────────────────────────

    private String resolveClass(UUID uuid) {
        // The first match wins, so only one class survives a save and reload. For example, a
        // talletor who is also immortal comes back as talletor only.
        if (plugin.getGrandRegentManager().isGrandRegent(uuid))       return "grandregent";
        if (plugin.getHighClassManager().isHighClass(uuid))          return "highclass";
        if (plugin.isTalletor(uuid))                              return "talletor";
        if (plugin.getRedRushManager().isRedRush(uuid))             return "redrush";
        if (plugin.getImmortalManager().isImmortal(uuid))           return "immortal";
        return "none";
    }

    private File fileFor(UUID uuid) {
        // Each player's file is named by the UUID's standard string form plus ".yml".
        return new File(dataFolder, uuid.toString() + ".yml");
    }
}
