/*
 * Handles the /redrush command. With no arguments, a player holding talletor.use toggles their own
 * Red Rush status. "give" and "remove" change a named or self-targeted player's status and need
 * talletor.admin, while "status" reports it. Each status change pairs an update to
 * RedRushManager's membership with the matching RedRushPowers apply or remove call. Tab completion
 * suggests the subcommands, then the names of online players.
 */
package com.talletor.plugin;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class RedRushCommand implements CommandExecutor, TabCompleter {

    private final TalletorPlugin plugin;
    private final RedRushManager manager;

    public RedRushCommand(TalletorPlugin plugin, RedRushManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /**
     * Every path returns true, so Bukkit never prints the command's usage line; errors are sent as
     * messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // The console has no self to toggle, so the bare command works only for players.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                if (!player.hasPermission("talletor.use")) {
                    player.sendMessage("§cNo permission.");
                    return true;
                }
                toggle(player, player, sender);
            } else {
                sender.sendMessage("§cConsole must specify a sub-command and player.");
            }
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so "GIVE" and "give" both work.
        switch (args[0].toLowerCase()) {

            case "give" -> {
                if (!sender.hasPermission("talletor.admin")) {
                    sender.sendMessage("§cNo permission.");
                    return true;
                }
                // resolve has already messaged the sender when it returns null, so the caller only
                // needs to return.
                Player target = resolve(sender, args);
                if (target == null) return true;

                // A repeated grant is refused before the manager or the powers are touched.
                if (manager.isRedRush(target.getUniqueId())) {
                    sender.sendMessage("§e" + target.getName() + " is already Red Rush.");
                    return true;
                }

                manager.addRedRush(target.getUniqueId());
                RedRushPowers.applyPowers(target);
                sender.sendMessage("§aGranted Red Rush powers to §f" + target.getName());
            }

            case "remove" -> {
                if (!sender.hasPermission("talletor.admin")) {
                    sender.sendMessage("§cNo permission.");
                    return true;
                }
                Player target = resolve(sender, args);
                if (target == null) return true;

                // Removal is refused for a player who is not Red Rush, so
                // RedRushPowers.removePowers runs only for actual members.
                if (!manager.isRedRush(target.getUniqueId())) {
                    sender.sendMessage("§e" + target.getName() + " is not Red Rush.");
                    return true;
                }

                manager.removeRedRush(target.getUniqueId());
                RedRushPowers.removePowers(target);
                target.sendMessage("§cYour Red Rush powers have been removed.");
                sender.sendMessage("§aRemoved Red Rush powers from §f" + target.getName());
            }

            // Has no permission check. Without a name it reports on the sending player, and the
            // console gets "Player not found."
            case "status" -> {
                Player target = args.length >= 2
                    ? plugin.getServer().getPlayerExact(args[1])
                    : (sender instanceof Player p ? p : null);

                if (target == null) {
                    sender.sendMessage("§cPlayer not found.");
                    return true;
                }

                sender.sendMessage("§c" + target.getName() + " §r"
                    + (manager.isRedRush(target.getUniqueId())
                        ? "§ais Red Rush." : "§cis NOT Red Rush."));
            }

            // Any other first argument, including a typo, only prints usage.
            default -> sender.sendMessage("§cUsage: /redrush [give|remove|status] [player]");
        }

        return true;
    }

    /**
     * Checks membership first and then changes both the manager and the player's powers in the
     * same direction. Only deactivation sends a message here.
     */
    private void toggle(Player target, Player self, CommandSender sender) {
        if (manager.isRedRush(target.getUniqueId())) {
            manager.removeRedRush(target.getUniqueId());
            RedRushPowers.removePowers(target);
            sender.sendMessage("§cRed Rush powers deactivated.");
        } else {
            manager.addRedRush(target.getUniqueId());
            RedRushPowers.applyPowers(target);
        }
    }

    /**
     * With a single argument, a player sender targets themselves, so "/redrush give" grants to the
     * caller. The console is asked for a name, and an unmatched or offline name is reported.
     */
    private Player resolve(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player p) return p;
            sender.sendMessage("§cSpecify a player name.");
            return null;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) sender.sendMessage("§cPlayer not found or not online.");
        return target;
    }

    /**
     * The first argument filters the three subcommands by lowercase prefix. The second filters
     * online player names by case-insensitive prefix, and later arguments get no suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
            String alias, String[] args) {
        if (args.length == 1)
            return List.of("give", "remove", "status").stream()
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        if (args.length == 2)
            return plugin.getServer().getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                .collect(Collectors.toList());
        return List.of();
    }
}
