package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the Paper API: a task that the server's ticks run, once or repeatedly, until cancelled. */
public abstract class BukkitRunnable implements Runnable {

    long nextRun;
    long period;
    volatile boolean cancelled;

    /**
     * Paper throws if already scheduled; this does not.
     */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        plugin.getServer().getScheduler().schedule(this, delay, period);
    }

    public void cancel() {
        cancelled = true;
    }
}
