package org.bukkit.event;

/** Stand-in for the Paper API: a class whose @EventHandler methods get registered. */
public interface Listener {
}
