package org.bukkit.event;

/** Stand-in for the Paper API: something that happened, which handlers may cancel. */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
