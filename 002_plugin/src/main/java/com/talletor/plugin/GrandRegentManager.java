package com.talletor.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks which players have Grand Regent status and their per-ability cooldowns.
 */
public class GrandRegentManager {

    /**
     * Membership is held only in this object's memory. Nothing here saves or loads it.
     */
    private final Set<UUID> grandRegents = new HashSet<>();
    /** Stores expiry timestamps (in epoch-millis) for vacuum punch per player. */
    private final Map<UUID, Long> vacuumCooldowns = new HashMap<>();

    // ── Grand Regent membership ───────────────────────────────────────────────

    public boolean isGrandRegent(UUID uuid) {
        return grandRegents.contains(uuid);
    }

    public void addGrandRegent(UUID uuid) {
        grandRegents.add(uuid);
    }

    public void removeGrandRegent(UUID uuid) {
        grandRegents.remove(uuid);
    }

    public Set<UUID> getGrandRegents() {
        return grandRegents;
    }

    // ── Vacuum Punch cooldown ─────────────────────────────────────────────────

    /** @return true if the player is still on cooldown for Vacuum Punch. */
    public boolean isVacuumCooldown(UUID uuid) {
        Long expiry = vacuumCooldowns.get(uuid);
        // At exactly the expiry millisecond the cooldown counts as over.
        return expiry != null && System.currentTimeMillis() < expiry;
    }

    /** @return remaining cooldown in whole seconds (0 if not on cooldown). */
    public long getVacuumCooldownSeconds(UUID uuid) {
        Long expiry = vacuumCooldowns.get(uuid);
        if (expiry == null) return 0;
        // Integer division truncates: 4,900 ms left reports 4 s. The max keeps the result from
        // going negative once the expiry has passed.
        return Math.max(0, (expiry - System.currentTimeMillis()) / 1000);
    }

    /** Marks the player as on cooldown for {@code seconds} seconds. */
    public void startVacuumCooldown(UUID uuid, int seconds) {
        vacuumCooldowns.put(uuid, System.currentTimeMillis() + seconds * 1000L);
    }
}
