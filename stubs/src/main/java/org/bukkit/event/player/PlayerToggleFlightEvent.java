package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Paper API: a player starting or stopping flying. */
public class PlayerToggleFlightEvent extends PlayerEvent {

    private final boolean state;

    public PlayerToggleFlightEvent(Player player, boolean state) {
        super(player);
        this.state = state;
    }

    public boolean isFlying() { return state; }
}
