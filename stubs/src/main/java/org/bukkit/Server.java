package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Minecraft server (Paper) and its Server API: one world, the online players,
 * plug-ins loaded from their plugin.yml, commands, permissions and the tick that drives the scheduler.
 * Everything a player would see or hear, and the log, goes to the output as one line each.
 */
public class Server {

    private final File root;
    private final Consumer<String> output;
    private final World world = new World(this);
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private volatile int currentTick;
    private boolean frozen;
    private int stepTicks;

    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { print("[console] " + message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    /** A server whose plug-ins keep their data folders under root/plugins; colour codes are left out of the output. */
    public Server(File root, Consumer<String> output) {
        this.root = root;
        this.output = output;
        Bukkit.setServer(this);
    }

    public File getRoot() { return root; }
    public World getWorld() { return world; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandSender getConsoleSender() { return console; }
    public int getCurrentTick() { return currentTick; }
    public Command getPluginCommand(String name) { return commands.get(name); }

    public void print(String line) {
        output.accept(line.replaceAll("§.", ""));
    }

    // ── Plug-ins ─────────────────────────────────────────────

    /** Loads a plug-in from a jar (or a classes folder) by its plugin.yml, with a class loader of its own, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, c) ->
                commands.put(label, new Command(label, String.valueOf(c.getOrDefault("usage", "/" + label)))));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((perm, p) ->
                permissionDefaults.put(perm, String.valueOf(p.get("default"))));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, loader);
        plugins.add(plugin);
        print("[" + name + "] Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugins() {
        // Only onDisable, in load order; Bukkit goes in reverse and also cancels the plug-in's
        // tasks and listeners.
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        plugins.clear();
    }

    /** plugin.yml's default: true, false, op or "not op"; a permission it does not declare is for ops. */
    public boolean hasPermission(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    // ── Players ──────────────────────────────────────────────

    public Player join(String name, boolean op) {
        Player player = new Player(this, name, new Location(world, 0, 64, 0), op);
        synchronized (players) { players.put(player.getUniqueId(), player); }
        world.addEntity(player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (players) { players.remove(player.getUniqueId()); }
        world.removeEntity(player);
        print(player.getName() + " left the game");
    }

    public Player getPlayer(UUID id) {
        synchronized (players) { return players.get(id); }
    }

    public Entity getEntity(UUID id) {
        return world.getEntities().stream().filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        synchronized (players) { return new ArrayList<>(players.values()); }
    }

    // ── Commands ─────────────────────────────────────────────

    /** Runs a command line (without the slash): the server's own tick command, or a plug-in command through its executor. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (label.equals("tick")) return tickCommand(args);
        Command command = commands.get(label);
        // Bukkit would hand a command without an executor to its plug-in instead.
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        // No permission test first, and the usage goes out verbatim; Bukkit tests the plugin.yml
        // permission and replaces <command>.
        if (!command.getExecutor().onCommand(sender, command, label, args))
            sender.sendMessage(command.getUsage());
        return true;
    }

    /** What the command's TabCompleter offers for the line typed so far (a trailing space starts a new, empty word). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = commands.get(words[0].toLowerCase());
        // Bukkit falls back to the executor, then to online player names.
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    /** tick freeze | tick unfreeze | tick step <n>t: while frozen only players tick, besides the stepped ticks. */
    private boolean tickCommand(String[] args) {
        print("[server] tick " + String.join(" ", args));
        switch (args.length == 0 ? "" : args[0]) {
            case "freeze" -> frozen = true;
            case "unfreeze" -> { frozen = false; stepTicks = 0; }
            // Needs a tick count like 20t; the game's /tick step also takes seconds and defaults
            // to one.
            case "step" -> stepTicks = Integer.parseInt(args[1].replace("t", ""));
            default -> { return false; }
        }
        return true;
    }

    // ── Ticks ────────────────────────────────────────────────

    /** One server tick: the scheduler's due tasks, then every entity that is not frozen. */
    public void tick() {
        currentTick++;
        scheduler.tick(currentTick);
        boolean worldRuns = !frozen || stepTicks > 0;
        if (frozen && stepTicks > 0) stepTicks--;
        for (Entity e : world.getEntities())
            if (worldRuns || e instanceof Player) e.tick();
    }
}
