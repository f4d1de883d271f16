package org.bukkit.entity;

/** Stand-in for the Paper API: the kinds of entity the stand-in world holds. */
public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, PIG, ARROW
}
