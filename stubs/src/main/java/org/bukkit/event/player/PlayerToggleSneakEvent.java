package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Paper API: a player starting or stopping sneaking. */
public class PlayerToggleSneakEvent extends PlayerEvent {

    private final boolean state;

    public PlayerToggleSneakEvent(Player player, boolean state) {
        super(player);
        this.state = state;
    }

    public boolean isSneaking() { return state; }
}
