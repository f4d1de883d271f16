package com.talletor.plugin;

import org.bukkit.event.Listener;

/**
 * NetherStarListener
 *
 * Registered by TalletorPlugin; it handles no events.
 */
public class NetherStarListener implements Listener {

    private final TalletorPlugin plugin;

    public NetherStarListener(TalletorPlugin plugin) {
        this.plugin = plugin;
    }
}
