/*
 * Handles /grandregent. With no arguments, a player holding talletor.use toggles their own Grand
 * Regent status, while give and remove need talletor.admin and act on a named online player or on
 * the sender. Granting adds the player to the GrandRegentManager set and the plugin's Talletor
 * set, applies GrandRegentPowers and starts the listener's destruction task. Removing undoes the
 * first three, and the destruction task cancels itself on its next run once the manager no longer
 * lists the player. status reports membership and needs no permission.
 */
package com.talletor.plugin;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /grandregent [give|remove|status] [player]
 * /grandregent              → toggles own Grand Regent status
 */
public class GrandRegentCommand implements CommandExecutor, TabCompleter {

    private final TalletorPlugin plugin;
    private final GrandRegentManager manager;

    public GrandRegentCommand(TalletorPlugin plugin, GrandRegentManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // The console has no status of its own to toggle, so it must name a sub-command.
            if (!(sender instanceof Player player)) { sender.sendMessage("§cSpecify a sub-command."); return true; }
            if (!player.hasPermission("talletor.use")) { player.sendMessage("§cNo permission."); return true; }
            toggle(player, sender);
            return true;
        }

        // Lower-casing lets GIVE or Give match; the player name in args[1] is still matched
        // exactly by getPlayerExact.
        switch (args[0].toLowerCase()) {
            case "give" -> {
                if (!sender.hasPermission("talletor.admin")) { sender.sendMessage("§cNo permission."); return true; }
                Player t = resolve(sender, args); if (t == null) return true;
                if (manager.isGrandRegent(t.getUniqueId())) { sender.sendMessage("§e" + t.getName() + " is already Grand Regent."); return true; }
                // Membership is recorded before startDestructionTask because that task cancels
                // itself on any run where isGrandRegent is false.
                manager.addGrandRegent(t.getUniqueId());
                plugin.addTalletor(t.getUniqueId());
                GrandRegentPowers.applyPowers(t);
                plugin.getGrandRegentListener().startDestructionTask(t);
                sender.sendMessage("§aGranted Grand Regent powers to §f" + t.getName());
            }
            case "remove" -> {
                if (!sender.hasPermission("talletor.admin")) { sender.sendMessage("§cNo permission."); return true; }
                Player t = resolve(sender, args); if (t == null) return true;
                if (!manager.isGrandRegent(t.getUniqueId())) { sender.sendMessage("§e" + t.getName() + " is not Grand Regent."); return true; }
                manager.removeGrandRegent(t.getUniqueId());
                plugin.removeTalletor(t.getUniqueId());
                GrandRegentPowers.removePowers(t);
                t.sendMessage("§cYour Grand Regent powers have been removed.");
                sender.sendMessage("§aRemoved Grand Regent powers from §f" + t.getName());
            }
            case "status" -> {
                // Without a name the sender checks their own status; from the console with no
                // name, t stays null and the not-found message is sent.
                Player t = args.length >= 2 ? plugin.getServer().getPlayerExact(args[1])
                        : sender instanceof Player p ? p : null;
                if (t == null) { sender.sendMessage("§cPlayer not found."); return true; }
                sender.sendMessage("§4" + t.getName() + " §r" + (manager.isGrandRegent(t.getUniqueId()) ? "§ais Grand Regent." : "§cis NOT Grand Regent."));
            }
            default -> sender.sendMessage("§cUsage: /grandregent [give|remove|status] [player]");
        }
        // Every branch, including errors, returns true, so Bukkit never prints the plugin.yml
        // usage line.
        return true;
    }

    /**
     * Makes the same state changes as give and remove in one place, but only deactivation sends a
     * message; activation is silent.
     */
    private void toggle(Player target, CommandSender sender) {
        if (manager.isGrandRegent(target.getUniqueId())) {
            manager.removeGrandRegent(target.getUniqueId());
            plugin.removeTalletor(target.getUniqueId());
            GrandRegentPowers.removePowers(target);
            sender.sendMessage("§cGrand Regent powers deactivated.");
        } else {
            manager.addGrandRegent(target.getUniqueId());
            plugin.addTalletor(target.getUniqueId());
            GrandRegentPowers.applyPowers(target);
            plugin.getGrandRegentListener().startDestructionTask(target);
        }
    }

    /**
     * Returns the sender when no name is given and the sender is a player; otherwise it looks up
     * an online player by exact name. It reports any failure itself, so callers only need to
     * return on null.
     */
    private Player resolve(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player p) return p;
            sender.sendMessage("§cSpecify a player name."); return null;
        }
        Player t = plugin.getServer().getPlayerExact(args[1]);
        if (t == null) sender.sendMessage("§cPlayer not found or not online.");
        return t;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Both completions are case-insensitive prefix filters: "re" offers only remove, and "st"
        // as the second argument lists online names starting with st in any case.
        if (args.length == 1) return List.of("give", "remove", "status").stream().filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        if (args.length == 2) return plugin.getServer().getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        return List.of();
    }
}
