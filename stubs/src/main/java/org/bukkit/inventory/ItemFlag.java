package org.bukkit.inventory;

/** Stand-in for the Paper API: what an item's tooltip hides. */
public enum ItemFlag {
    HIDE_ENCHANTS
}
