/*
 * Handles /talletor and its tab completion by turning sub-commands into calls on the plugin's
 * Talletor set and on TalletorPowers. A bare /talletor toggles the sending player; give and remove
 * change a target's membership and then apply or strip powers. Status reports membership, and list
 * names every Viltrumite. Give, remove and list need talletor.admin, the toggle needs
 * talletor.use, and status checks no permission. onCommand returns true on every path, so Bukkit
 * never shows its own usage text.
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
 * Commands for granting/removing Talletor status.
 *
 * Usage:
 *   /talletor
 *   /talletor give [player]
 *   /talletor remove [player]
 *   /talletor status [player]
 *   /talletor list
 */
public class TalletorCommand implements CommandExecutor, TabCompleter {

    private final TalletorPlugin plugin;

    public TalletorCommand(TalletorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments only a player can act, and only on themselves; the console gets an
        // error instead.
        if (args.length == 0) {
            // /talletor — self-toggle
            if (sender instanceof Player player) {
                if (!player.hasPermission("talletor.use")) {
                    player.sendMessage("§cYou don't have permission to use Talletor powers.");
                    return true;
                }
                toggleTalletor(player, player);
                return true;
            }
            sender.sendMessage("§cConsole must specify a sub-command and player name.");
            return true;
        }

        // Matching ignores case, so GIVE and give take the same branch; any other word falls
        // through to the usage message.
        switch (args[0].toLowerCase()) {
            case "give" -> {
                if (!sender.hasPermission("talletor.admin")) { sender.sendMessage("§cNo permission."); return true; }
                // A null target means resolveTarget has already told the sender why, so the branch
                // just stops.
                Player target = resolveTarget(sender, args);
                if (target == null) return true;
                // Membership is checked first, so giving twice reports the existing status instead
                // of calling addTalletor and applyPowers again.
                if (plugin.isTalletor(target.getUniqueId())) {
                    sender.sendMessage("§e" + target.getName() + " is already a Talletor.");
                    return true;
                }
                plugin.addTalletor(target.getUniqueId());
                TalletorPowers.applyPowers(target);
                sender.sendMessage("§aGranted Talletor powers to §f" + target.getName() + "§a.");
            }
            case "remove" -> {
                if (!sender.hasPermission("talletor.admin")) { sender.sendMessage("§cNo permission."); return true; }
                Player target = resolveTarget(sender, args);
                if (target == null) return true;
                if (!plugin.isTalletor(target.getUniqueId())) {
                    sender.sendMessage("§e" + target.getName() + " is not a Talletor.");
                    return true;
                }
                plugin.removeTalletor(target.getUniqueId());
                TalletorPowers.removePowers(target);
                target.sendMessage("§cYour Talletor powers have been removed.");
                sender.sendMessage("§aRemoved Talletor powers from §f" + target.getName() + "§a.");
            }
            case "status" -> {
                // Status skips resolveTarget, so an unknown or offline name and a console sender
                // with no name all end in the same not-found message.
                Player target = args.length >= 2 ? plugin.getServer().getPlayerExact(args[1])
                        : (sender instanceof Player p ? p : null);
                if (target == null) { sender.sendMessage("§cPlayer not found or not specified."); return true; }
                boolean isTalletor = plugin.isTalletor(target.getUniqueId());
                sender.sendMessage("§5" + target.getName() + " §r" + (isTalletor ? "§ais a Talletor." : "§cis NOT a Talletor."));
            }
            case "list" -> {
                if (!sender.hasPermission("talletor.admin")) { sender.sendMessage("§cNo permission."); return true; }
                // Offline members show the first 8 characters of their UUID. Grand Regent is
                // tested before High Class, so a player in both gets only the GR tag.
                String list = plugin.getViltrumites().stream()
                        .map(uuid -> {
                            Player p = plugin.getServer().getPlayer(uuid);
                            String name = p != null ? p.getName() : uuid.toString().substring(0, 8) + "… (offline)";
                            // Tag HC and GR where applicable
                            if (plugin.getGrandRegentManager().isGrandRegent(uuid)) return name + " §4[GR]";
                            if (plugin.getHighClassManager().isHighClass(uuid)) return name + " §c[HC]";
                            return name;
                        })
                        .collect(Collectors.joining(", "));
                sender.sendMessage("§5Active Viltrumites: §r" + (list.isEmpty() ? "none" : list));
            }
            default -> sender.sendMessage("§cUsage: /talletor [give|remove|status|list] [player]");
        }
        return true;
    }

    /**
     * Flips membership for target; only the turning-off path messages the sender here.
     */
    private void toggleTalletor(CommandSender sender, Player target) {
        if (plugin.isTalletor(target.getUniqueId())) {
            plugin.removeTalletor(target.getUniqueId());
            TalletorPowers.removePowers(target);
            sender.sendMessage("§cTalletor powers deactivated.");
        } else {
            plugin.addTalletor(target.getUniqueId());
            TalletorPowers.applyPowers(target);
        }
    }

    /**
     * With no name, a player sender targets themselves and the console gets an error. With a name,
     * only an exact online match is returned; otherwise it returns null after an error.
     */
    private Player resolveTarget(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player p) return p;
            sender.sendMessage("§cSpecify a player name.");
            return null;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) sender.sendMessage("§cPlayer §f" + args[1] + " §cnot found or not online.");
        return target;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes sub-command names by case-insensitive prefix. The second
        // completes online player names only after give, remove or status, and anything else gets
        // an empty list.
        if (args.length == 1)
            return List.of("give", "remove", "status", "list").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        if (args.length == 2 && List.of("give","remove","status").contains(args[0].toLowerCase()))
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        return List.of();
    }
}
