package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the Paper API and the server: runs tasks on the server's ticks. Tasks may be handed in from any thread. */
public class BukkitScheduler {

    private final Server server;
    private final Queue<BukkitRunnable> handedIn = new ConcurrentLinkedQueue<>();
    private final List<BukkitRunnable> tasks = new ArrayList<>();

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    /**
     * The plugin is ignored; Paper rejects disabled plugins.
     */
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        schedule(new BukkitRunnable() {
            @Override
            public void run() {
                task.run();
            }
        }, delay, 0);
    }

    /** First run after delay ticks (at least the next tick), then every period ticks if period > 0. */
    void schedule(BukkitRunnable task, long delay, long period) {
        task.nextRun = server.getCurrentTick() + Math.max(1, delay);
        task.period = period;
        handedIn.add(task);
    }

    /** Runs the tasks due at this tick, in the order they were scheduled. */
    public void tick(long now) {
        for (BukkitRunnable t; (t = handedIn.poll()) != null; ) tasks.add(t);
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.nextRun <= now) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    server.print("[error] task " + task + " threw " + e);
                }
                task.nextRun = now + task.period;
            }
            // Paper repeats a period-0 timer every tick; here it runs once.
            if (task.cancelled || task.period <= 0 && task.nextRun <= now) tasks.remove(task);
        }
    }
}
