/*
 * Handles the /immortal command. With no arguments, a player holding talletor.use toggles their
 * own status; give, remove and setstage need talletor.admin, and status needs no permission. Each
 * change updates the manager's records first and then applies or strips powers. setstage also
 * starts the listener's destruction task from stage 2 upward. Tab completion offers sub-commands,
 * online names and, for setstage, the allowed stages.
 */
package com.talletor.plugin;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class ImmortalCommand implements CommandExecutor, TabCompleter {

    private final TalletorPlugin plugin;
    private final ImmortalManager manager;

    public ImmortalCommand(TalletorPlugin plugin, ImmortalManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) {
                // Only this no-argument path checks talletor.use; the console cannot toggle itself
                // and is asked for a sub-command instead.
                if (!player.hasPermission("talletor.use")) { player.sendMessage("§cNo permission."); return true; }
                toggle(player, sender);
            } else sender.sendMessage("§cSpecify a sub-command.");
            return true;
        }

        // Sub-commands match case-insensitively. Every branch replies itself and the method
        // returns true, so the server never prints the registered usage text.
        switch (args[0].toLowerCase()) {
            case "give" -> {
                if (!sender.hasPermission("talletor.admin")) { sender.sendMessage("§cNo permission."); return true; }
                // resolve falls back to the sender when no name is given, so an admin can grant
                // themselves. A null result has already been reported to the sender.
                Player t = resolve(sender, args); if (t == null) return true;
                if (manager.isImmortal(t.getUniqueId())) {
                    sender.sendMessage("§e" + t.getName() + " is already The Immortal."); return true;
                }
                manager.addImmortal(t.getUniqueId());
                // A new Immortal starts at stage 0 before powers are applied.
                manager.setRejuvStage(t.getUniqueId(), 0);
                ImmortalPowers.applyPowers(t);
                sender.sendMessage("§aGranted Immortal powers to §f" + t.getName() + " §a(No Rejuvenation stage).");
            }

            case "setstage" -> {
                if (!sender.hasPermission("talletor.admin")) { sender.sendMessage("§cNo permission."); return true; }
                // Unlike give and remove, setstage has no fallback to the sender, so both the name
                // and the stage must be given.
                if (args.length < 3) { sender.sendMessage("§cUsage: /immortal setstage <player> <0|1|2|5>"); return true; }
                Player t = plugin.getServer().getPlayerExact(args[1]);
                if (t == null) { sender.sendMessage("§cPlayer not found."); return true; }
                if (!manager.isImmortal(t.getUniqueId())) {
                    sender.sendMessage("§c" + t.getName() + " is not an Immortal."); return true;
                }
                int stage;
                try { stage = Integer.parseInt(args[2]); }
                catch (NumberFormatException e) { sender.sendMessage("§cInvalid stage."); return true; }
                // Only 0, 1, 2 and 5 pass; values such as 3, 4 or negatives parse but are rejected
                // here.
                if (stage != 0 && stage != 1 && stage != 2 && stage != 5) {
                    sender.sendMessage("§cStage must be 0, 1, 2, or 5."); return true;
                }
                manager.setRejuvStage(t.getUniqueId(), stage);
                ImmortalPowers.applyForStage(t, stage);
                // Start destruction task from Stage 2 on
                if (stage >= 2) {
                    // Stages 2 and 5 start the listener's destruction task, and stages 0 and 1
                    // start nothing here.
                    plugin.getImmortalListener().startDestructionTask(t);
                }
                sender.sendMessage("§aSet " + t.getName() + "'s Immortal stage to §f" + stage);
            }

            case "remove" -> {
                if (!sender.hasPermission("talletor.admin")) { sender.sendMessage("§cNo permission."); return true; }
                Player t = resolve(sender, args); if (t == null) return true;
                if (!manager.isImmortal(t.getUniqueId())) {
                    sender.sendMessage("§e" + t.getName() + " is not The Immortal."); return true;
                }
                // The record is removed before powers are stripped, the same order toggle uses.
                manager.removeImmortal(t.getUniqueId());
                ImmortalPowers.removePowers(t);
                t.sendMessage("§cYour Immortal powers have been removed.");
                sender.sendMessage("§aRemoved Immortal powers from §f" + t.getName());
            }

            case "status" -> {
                // With a name, status looks up that exact online player; without one it uses a
                // player sender, and the console gets "Player not found".
                Player t = args.length >= 2 ? plugin.getServer().getPlayerExact(args[1])
                        : sender instanceof Player p ? p : null;
                if (t == null) { sender.sendMessage("§cPlayer not found."); return true; }
                boolean isIm = manager.isImmortal(t.getUniqueId());
                String stageStr = isIm ? " §7(Stage §f" + manager.getRejuvStage(t.getUniqueId()) + "§7)" : "";
                sender.sendMessage("§6" + t.getName() + " §r"
                        + (isIm ? "§ais The Immortal." + stageStr : "§cis NOT The Immortal."));
            }

            default -> sender.sendMessage("§cUsage: /immortal [give|remove|setstage|status] [player] [stage]");
        }
        return true;
    }

    /**
     * Flips the sender's own status without the admin check; turning powers on sets stage 0, as
     * give does.
     */
    private void toggle(Player target, CommandSender sender) {
        if (manager.isImmortal(target.getUniqueId())) {
            manager.removeImmortal(target.getUniqueId());
            ImmortalPowers.removePowers(target);
            sender.sendMessage("§cImmortal powers deactivated.");
        } else {
            manager.addImmortal(target.getUniqueId());
            manager.setRejuvStage(target.getUniqueId(), 0);
            ImmortalPowers.applyPowers(target);
        }
    }

    private Player resolve(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player p) return p;
            sender.sendMessage("§cSpecify a player name.");
            return null;
        }
        // getPlayerExact needs the full name and gives null for anyone offline or misspelt.
        Player t = plugin.getServer().getPlayerExact(args[1]);
        if (t == null) sender.sendMessage("§cPlayer not found or not online.");
        return t;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First-argument suggestions match a lower-cased prefix. The second position offers online
        // names for every sub-command, and the stage list matches the raw typed prefix.
        if (args.length == 1)
            return List.of("give", "remove", "setstage", "status").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        if (args.length == 2)
            return plugin.getServer().getOnlinePlayers().stream().map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        if (args.length == 3 && args[0].equalsIgnoreCase("setstage"))
            return List.of("0", "1", "2", "5").stream()
                    .filter(s -> s.startsWith(args[2])).collect(Collectors.toList());
        return List.of();
    }
}
