/*
 * Holds all immortal-player state in memory, keyed by player UUID, in plain HashMap and HashSet
 * collections with no synchronization. Stages default to 0 when unset, and each cooldown is stored
 * as an absolute expiry time in milliseconds compared against System.currentTimeMillis on every
 * query, so expired entries test as inactive without being removed.
 */
package com.talletor.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ImmortalManager {

    // UUIDs of all immortal players
    private final Set<UUID> immortals = new HashSet<>();

    // Rejuvenation stage per player (1–5, 0 = waiting for first death)
    private final Map<UUID, Integer> rejuvStage = new HashMap<>();

    // Dash cooldown expiry (millis)
    private final Map<UUID, Long> dashCooldowns = new HashMap<>();

    // Near-death tracking: player → timestamp when HP first dropped ≤ 5
    private final Map<UUID, Long> nearDeathSince = new HashMap<>();

    // Players currently flagged as rejuvenated
    private final Set<UUID> rejuvenated = new HashSet<>();

    // Rejuv cooldown expiry (millis)
    private final Map<UUID, Long> rejuvCooldown = new HashMap<>();

    /**
     * Players whose one stage-0 death interception has been spent; removeImmortal clears it along
     * with the stage.
     */
    private final Set<UUID> deathProtectionUsed = new HashSet<>();

    // ── Immortal management ──────────────────────────────────────────────

    public boolean isImmortal(UUID uuid) {
        return immortals.contains(uuid);
    }

    public void addImmortal(UUID uuid) {
        immortals.add(uuid);
    }

    public void removeImmortal(UUID uuid) {
        // Only membership, stage and death protection are dropped; cooldown, near-death and
        // rejuvenated entries for the UUID stay in their collections.
        immortals.remove(uuid);
        rejuvStage.remove(uuid);
        deathProtectionUsed.remove(uuid);
    }

    public Set<UUID> getImmortals() {
        // Returns the live set, so changes made through it change immortal membership directly.
        return immortals;
    }

    // ── Rejuvenation stage ───────────────────────────────────────────────

    /** 0 = has not died yet, 1–5 = active rejuvenation stage */
    public int getRejuvStage(UUID uuid) {
        // A UUID with no entry, including one never made immortal, reads as stage 0.
        return rejuvStage.getOrDefault(uuid, 0);
    }

    public void setRejuvStage(UUID uuid, int stage) {
        rejuvStage.put(uuid, stage);
    }

    public boolean hasUsedDeathProtection(UUID uuid) {
        return deathProtectionUsed.contains(uuid);
    }

    public void markDeathProtectionUsed(UUID uuid) {
        deathProtectionUsed.add(uuid);
    }

    // ── Dash cooldown ────────────────────────────────────────────────────

    public boolean isDashCooldown(UUID uuid) {
        Long exp = dashCooldowns.get(uuid);
        return exp != null && System.currentTimeMillis() < exp;
    }

    public long getDashCooldownSeconds(UUID uuid) {
        Long exp = dashCooldowns.get(uuid);
        if (exp == null) return 0;
        // Integer division floors the remaining time: 2500 ms left reports 2, and 900 ms left
        // reports 0 while isDashCooldown is still true.
        return Math.max(0, (exp - System.currentTimeMillis()) / 1000);
    }

    public void startDashCooldown(UUID uuid, int seconds) {
        // The 1000L literal makes the multiplication long; 3 seconds gives an expiry of now + 3000
        // ms.
        dashCooldowns.put(uuid, System.currentTimeMillis() + seconds * 1000L);
    }

    public void clearDashCooldown(UUID uuid) {
        dashCooldowns.remove(uuid);
    }

    // ── Near-death tracking ──────────────────────────────────────────────

    public boolean isNearDeath(UUID uuid) {
        return nearDeathSince.containsKey(uuid);
    }

    public void setNearDeath(UUID uuid) {
        // putIfAbsent keeps the earliest timestamp, so repeated calls while already near death do
        // not restart the timer.
        nearDeathSince.putIfAbsent(uuid, System.currentTimeMillis());
    }

    public void clearNearDeath(UUID uuid) {
        nearDeathSince.remove(uuid);
    }

    public long nearDeathDurationMs(UUID uuid) {
        Long t = nearDeathSince.get(uuid);
        // Gives 0 when the player is not flagged.
        return t == null ? 0 : System.currentTimeMillis() - t;
    }

    // ── Rejuvenated state ────────────────────────────────────────────────

    public boolean isRejuvenated(UUID uuid) {
        return rejuvenated.contains(uuid);
    }

    public void setRejuvenated(UUID uuid) {
        rejuvenated.add(uuid);
    }

    public void clearRejuvenated(UUID uuid) {
        rejuvenated.remove(uuid);
    }

    // ── Rejuv cooldown ───────────────────────────────────────────────────

    public boolean isRejuvCooldown(UUID uuid) {
        Long exp = rejuvCooldown.get(uuid);
        return exp != null && System.currentTimeMillis() < exp;
    }

    public void startRejuvCooldown(UUID uuid, int seconds) {
        // Same absolute-expiry scheme as the dash cooldown, with the long multiplication for the
        // same reason.
        rejuvCooldown.put(uuid, System.currentTimeMillis() + seconds * 1000L);
    }
}
