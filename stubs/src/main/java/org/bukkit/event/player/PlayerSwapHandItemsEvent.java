package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Paper API: the swap-hands key (F). */
public class PlayerSwapHandItemsEvent extends PlayerEvent {

    public PlayerSwapHandItemsEvent(Player player) {
        super(player);
    }
}
