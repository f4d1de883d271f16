package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Paper API: a player starting or stopping sprinting. */
public class PlayerToggleSprintEvent extends PlayerEvent {

    private final boolean state;

    public PlayerToggleSprintEvent(Player player, boolean state) {
        super(player);
        this.state = state;
    }

    public boolean isSprinting() { return state; }
}
