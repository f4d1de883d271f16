/*
 * Handles /highclass and its tab completion. With no arguments, a player holding talletor.use
 * toggles High Class on themselves. give and remove need talletor.admin and act on a named or
 * implied target, while status only reports membership. Granting always follows the same order:
 * record the player in HighClassManager, register them with the plugin's Talletor set, apply
 * HighClassPowers, then start the listener's destruction task. Removal undoes the first three
 * steps, and the task ends itself once the manager no longer lists the player.
 */
package com.talletor.plugin;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class HighClassCommand implements CommandExecutor, TabCompleter {

    private final TalletorPlugin plugin;
    private final HighClassManager manager;

    public HighClassCommand(TalletorPlugin plugin, HighClassManager manager) {
        this.plugin  = plugin;
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console has no self to toggle, so it must give a sub-command. It is told so, and
        // true is still returned so Bukkit prints no usage line.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                if (!player.hasPermission("talletor.use")) {
                    player.sendMessage("§cNo permission."); return true;
                }
                toggle(player, sender);
                return true;
            }
            sender.sendMessage("§cConsole must specify a sub-command and player.");
            return true;
        }

        // Sub-commands match case-insensitively, so "GIVE" works like "give".
        switch (args[0].toLowerCase()) {
            case "give" -> {
                if (!sender.hasPermission("talletor.admin")) { sender.sendMessage("§cNo permission."); return true; }
                Player t = resolve(sender, args); if (t == null) return true;
                if (manager.isHighClass(t.getUniqueId())) { sender.sendMessage("§e" + t.getName() + " is already High Class."); return true; }
                // The manager entry must exist before startDestructionTask runs, because the task
                // cancels itself on its first run for anyone the manager does not list.
                manager.addHighClass(t.getUniqueId());
                plugin.addTalletor(t.getUniqueId());
                HighClassPowers.applyPowers(t);
                plugin.getHighClassListener().startDestructionTask(t);
                sender.sendMessage("§aGranted High Class Talletor powers to §f" + t.getName());
            }
            case "remove" -> {
                if (!sender.hasPermission("talletor.admin")) { sender.sendMessage("§cNo permission."); return true; }
                Player t = resolve(sender, args); if (t == null) return true;
                if (!manager.isHighClass(t.getUniqueId())) { sender.sendMessage("§e" + t.getName() + " is not High Class."); return true; }
                manager.removeHighClass(t.getUniqueId());
                plugin.removeTalletor(t.getUniqueId());
                HighClassPowers.removePowers(t);
                t.sendMessage("§cYour High Class Talletor powers have been removed.");
                sender.sendMessage("§aRemoved High Class powers from §f" + t.getName());
            }
            case "status" -> {
                // status uses the second argument when present and only then falls back to a
                // player sender. A console with no name gets "Player not found."
                Player t = args.length >= 2 ? plugin.getServer().getPlayerExact(args[1])
                        : sender instanceof Player p ? p : null;
                if (t == null) { sender.sendMessage("§cPlayer not found."); return true; }
                sender.sendMessage("§4" + t.getName() + " §r" + (manager.isHighClass(t.getUniqueId()) ? "§ais High Class." : "§cis NOT High Class."));
            }
            default -> sender.sendMessage("§cUsage: /highclass [give|remove|status] [player]");
        }
        // Every path returns true, errors included, because each one has already sent its own
        // message.
        return true;
    }

    /**
     * Enabling sends no message here, because HighClassPowers.applyPowers tells the player itself.
     */
    private void toggle(Player target, CommandSender sender) {
        if (manager.isHighClass(target.getUniqueId())) {
            manager.removeHighClass(target.getUniqueId());
            plugin.removeTalletor(target.getUniqueId());
            HighClassPowers.removePowers(target);
            sender.sendMessage("§cHigh Class powers deactivated.");
        } else {
            manager.addHighClass(target.getUniqueId());
            plugin.addTalletor(target.getUniqueId());
            HighClassPowers.applyPowers(target);
            plugin.getHighClassListener().startDestructionTask(target);
        }
    }

    /**
     * Returns null after telling the sender why, and callers stop on null. With no name, a player
     * sender targets themselves, so "/highclass give" typed by a player grants to that player.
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
        // Matches against the lowercased typed prefix, so "re" yields only "remove". The second
        // argument lists online player names matched case-insensitively, and later arguments get
        // nothing.
        if (args.length == 1)
            return List.of("give","remove","status").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        if (args.length == 2)
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName).filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        return List.of();
    }
}
