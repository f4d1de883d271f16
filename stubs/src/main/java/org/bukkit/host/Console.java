package org.bukkit.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.potion.PotionEffect;

/**
 * Stand-in for the Minecraft server's console and its players' input: loads the plug-in jar named on
 * the command line, ticks 20 times a second, and runs one typed line at a time between ticks.
 * At the end of input it disables the plug-in and exits.
 */
public class Console {

    private static final DecimalFormat NUMBER = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private final Server server;
    private int spawned;

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out::println);
        server.loadPlugin(new File(args[0]));
        Console console = new Console(server);
        String end = new String("end of input");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                System.err.println(e);
            }
            lines.add(end);
        });
        reader.setDaemon(true);
        reader.start();
        long waitUntil = 0;
        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            server.tick();
            while (server.getCurrentTick() >= waitUntil && !lines.isEmpty()) {
                String line = lines.poll();
                if (line == end) {
                    server.disablePlugins();
                    System.exit(0);
                }
                waitUntil = server.getCurrentTick() + console.run(line);
            }
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    /** Runs one typed line; returns the ticks to hold the next line for (only "wait" holds). */
    public int run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (w[0].startsWith("/")) {
                server.dispatchCommand(server.getConsoleSender(), line.trim().substring(1));
                return 0;
            }
            switch (w[0]) {
                case "" -> { }
                case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
                case "quit" -> server.quit(player(w[1]));
                case "respawn" -> {
                    Player p = player(w[1]);
                    // Respawn here only restores health, and the player stays where they died;
                    // Paper moves a respawning player to a spawn point.
                    p.setHealth(p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
                    call(new PlayerRespawnEvent(p));
                }
                case "as" -> server.dispatchCommand(player(w[1]), line.substring(line.indexOf('/') + 1));
                case "tab" -> server.print("[tab] " + String.join(" ",
                        server.tabComplete(player(w[1]), line.substring(line.indexOf('/') + 1))));
                // Nothing is swapped after this event, even when no handler cancels it, whereas
                // Paper swaps the main-hand and off-hand items.
                case "f" -> call(new PlayerSwapHandItemsEvent(player(w[1])));
                case "click" -> call(new PlayerAnimationEvent(player(w[1]), PlayerAnimationType.ARM_SWING));
                case "sneak" -> {
                    Player p = player(w[1]);
                    if (call(new PlayerToggleSneakEvent(p, on(w[2])))) p.setSneaking(on(w[2]));
                }
                case "sprint" -> {
                    Player p = player(w[1]);
                    if (call(new PlayerToggleSprintEvent(p, on(w[2])))) p.setSprinting(on(w[2]));
                }
                case "fly" -> {
                    Player p = player(w[1]);
                    if (call(new PlayerToggleFlightEvent(p, on(w[2])))) p.setFlying(on(w[2]));
                }
                case "look" -> {
                    Player p = player(w[1]);
                    Location l = p.getLocation();
                    l.setYaw(Float.parseFloat(w[2]));
                    l.setPitch(Float.parseFloat(w[3]));
                    // Turning fires no PlayerMoveEvent here, though Paper fires one for a change
                    // of yaw or pitch alone.
                    p.teleport(l);
                }
                case "move" -> {
                    Player p = player(w[1]);
                    Location from = p.getLocation();
                    Location to = new Location(from.getWorld(), num(w[2]), num(w[3]), num(w[4]), from.getYaw(), from.getPitch());
                    p.teleport(to);
                    p.setOnGround(w.length < 6 || w[5].equals("ground"));
                    p.setVelocity(to.toVector().subtract(from.toVector()));
                    // The teleport above has already happened and a cancel is ignored, unlike
                    // Paper, which puts a player back at the from location when this event is
                    // cancelled.
                    call(new PlayerMoveEvent(p, from, to));
                }
                case "damage" -> living(w[1]).damage(new EntityDamageEvent(entity(w[1]),
                        EntityDamageEvent.DamageCause.valueOf(w[3]), num(w[2])));
                case "hit" -> living(w[2]).damage(num(w[3]), entity(w[1]));
                case "level" -> {
                    Player p = player(w[1]);
                    int old = p.getLevel();
                    p.setLevel(Integer.parseInt(w[2]));
                    call(new PlayerLevelChangeEvent(p, old, p.getLevel()));
                }
                case "shoot" -> {
                    Player p = player(w[1]);
                    Projectile arrow = new Projectile(server, "arrow" + ++spawned, p.getEyeLocation(), p);
                    arrow.setVelocity(p.getLocation().getDirection().multiply(3));
                    server.getWorld().addEntity(arrow);
                    server.print(p.getName() + " shot " + arrow.getName());
                    if (!call(new ProjectileLaunchEvent(arrow))) server.getWorld().removeEntity(arrow);
                }
                case "spawn" -> {
                    EntityType type = EntityType.valueOf(w[1]);
                    String name = type.name().toLowerCase() + ++spawned;
                    server.getWorld().addEntity(new LivingEntity(server, type, name, java.util.UUID.randomUUID(),
                            new Location(server.getWorld(), num(w[2]), num(w[3]), num(w[4]))));
                    server.print("spawned " + name);
                }
                case "block" -> {
                    var block = server.getWorld().getBlockAt((int) num(w[1]), (int) num(w[2]), (int) num(w[3]));
                    if (w.length > 4) block.setType(Material.valueOf(w[4]));
                    else server.print("[block] " + w[1] + " " + w[2] + " " + w[3] + " " + block.getType());
                }
                case "wait" -> { return Integer.parseInt(w[1]); }
                case "status" -> status(entity(w[1]));
                default -> server.print("[error] unknown line: " + line);
            }
        } catch (RuntimeException e) {
            server.print("[error] " + line + ": " + e);
        }
        return 0;
    }

    private void status(Entity e) {
        String n = e.getName();
        if (e instanceof LivingEntity le) {
            server.print(n + ": health " + fmt(le.getHealth()) + "/" + fmt(le.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue())
                    + (le.isDead() ? ", dead" : ", alive"));
        }
        server.print(n + ": at " + e.getLocation() + ", yaw " + fmt(e.getLocation().getYaw()) + ", pitch "
                + fmt(e.getLocation().getPitch()) + ", velocity " + e.getVelocity() + ", gravity " + e.hasGravity());
        if (e instanceof Player p) {
            server.print(n + ": flight allowed " + p.getAllowFlight() + ", flying " + p.isFlying() + ", fly speed " + fmt(p.getFlySpeed()));
        }
        if (e instanceof LivingEntity le) {
            server.print(n + ": " + Arrays.stream(Attribute.values())
                    .map(a -> a + " " + fmt(le.getAttribute(a).getValue())).collect(Collectors.joining(", ")));
            server.print(n + ": effects " + (le.getActivePotionEffects().isEmpty() ? "none" : "") + le.getActivePotionEffects().stream()
                    .map(pe -> pe.getType() + " " + pe.getAmplifier() + " (" + pe.getDuration() + " ticks)")
                    .collect(Collectors.joining(", ")));
        }
    }

    /** Fires the event; true unless a handler cancelled it. */
    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private Entity entity(String name) {
        return server.getWorld().getEntities().stream().filter(e -> e.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no one named " + name));
    }

    private Player player(String name) {
        if (entity(name) instanceof Player p) return p;
        throw new IllegalArgumentException(name + " is not a player");
    }

    private LivingEntity living(String name) {
        if (entity(name) instanceof LivingEntity le) return le;
        throw new IllegalArgumentException(name + " is not alive");
    }

    private static boolean on(String word) {
        return word.equals("on");
    }

    private static double num(String word) {
        return Double.parseDouble(word);
    }

    private static String fmt(double value) {
        return NUMBER.format(value);
    }
}
