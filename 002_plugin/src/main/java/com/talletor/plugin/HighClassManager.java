/*
 * Keeps the set of High Class player UUIDs and each player's Sonic Clap expiry time in plain
 * collections. The command and listener read and change both, and removing a UUID here is what
 * switches a player's abilities off.
 */
package com.talletor.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class HighClassManager {

    private final Set<UUID> highClassPlayers = new HashSet<>();

    // Sonic Clap cooldown: player UUID → expiry timestamp
    private final Map<UUID, Long> clapCooldowns = new HashMap<>();

    public boolean isHighClass(UUID uuid) {
        return highClassPlayers.contains(uuid);
    }

    public void addHighClass(UUID uuid) {
        highClassPlayers.add(uuid);
    }

    public void removeHighClass(UUID uuid) {
        highClassPlayers.remove(uuid);
    }

    /**
     * Returns the live set, not a copy, so changes made through it change membership.
     */
    public Set<UUID> getHighClassPlayers() {
        return highClassPlayers;
    }

    // ── Sonic Clap cooldown ───────────────────────────────────────────────────

    public boolean isClapCooldown(UUID uuid) {
        Long exp = clapCooldowns.get(uuid);
        return exp != null && System.currentTimeMillis() < exp;
    }

    public long getClapCooldownSeconds(UUID uuid) {
        Long exp = clapCooldowns.get(uuid);
        if (exp == null) return 0;
        // Integer division rounds down, so 2.9 seconds left reads as 2, and an expired entry reads
        // 0.
        return Math.max(0, (exp - System.currentTimeMillis()) / 1000);
    }

    public void startClapCooldown(UUID uuid, int seconds) {
        // Overwrites any earlier expiry. For example, 3 seconds sets the expiry to now plus 3000
        // ms.
        clapCooldowns.put(uuid, System.currentTimeMillis() + (seconds * 1000L));
    }
}
