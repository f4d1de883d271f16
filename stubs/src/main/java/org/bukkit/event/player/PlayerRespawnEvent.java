package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Paper API: a player respawning. */
public class PlayerRespawnEvent extends PlayerEvent {

    public PlayerRespawnEvent(Player player) {
        super(player);
    }
}
