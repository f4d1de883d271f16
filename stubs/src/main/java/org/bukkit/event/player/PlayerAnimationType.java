package org.bukkit.event.player;

/** Stand-in for the Paper API: a player's arm animation. */
public enum PlayerAnimationType {
    ARM_SWING
}
