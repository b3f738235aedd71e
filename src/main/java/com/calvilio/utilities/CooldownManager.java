/*
 * Tracks per-action, per-player cooldowns as absolute expiry times in nested concurrent maps.
 * setCooldown stores them, the query methods compare them against the clock, and isOnCooldown
 * prunes expired entries.
 */
package com.calvilio.utilities;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CooldownManager {

    // Action -> (UUID -> ExpiryMillis)
    private final Map<String, Map<UUID, Long>> cooldowns = new ConcurrentHashMap<>();

    public boolean isOnCooldown(String action, UUID playerUuid) {
        Map<UUID, Long> actionMap = cooldowns.get(action);
        if (actionMap == null) return false;

        Long expiry = actionMap.get(playerUuid);
        if (expiry == null) return false;

        // At exactly the expiry time the cooldown is over. The stale entry is removed, but the
        // emptied inner map stays.
        if (System.currentTimeMillis() >= expiry) {
            actionMap.remove(playerUuid);
            return false;
        }
        return true;
    }

    public long getRemainingSeconds(String action, UUID playerUuid) {
        Map<UUID, Long> actionMap = cooldowns.get(action);
        if (actionMap == null) return 0L;

        Long expiry = actionMap.get(playerUuid);
        if (expiry == null || System.currentTimeMillis() >= expiry) return 0L;

        // Integer division rounds down: 1999 ms left gives 1, and under a second gives 0 while
        // isOnCooldown still returns true.
        return (expiry - System.currentTimeMillis()) / 1000L;
    }

    public void setCooldown(String action, UUID playerUuid, long seconds) {
        // Zero or negative lengths leave any existing cooldown untouched. Otherwise the entry is
        // overwritten; for example, 5 seconds at time T expires at T+5000.
        if (seconds <= 0) return;
        cooldowns.computeIfAbsent(action, k -> new ConcurrentHashMap<>())
                 .put(playerUuid, System.currentTimeMillis() + (seconds * 1000L));
    }

    public void clearCooldown(String action, UUID playerUuid) {
        Map<UUID, Long> actionMap = cooldowns.get(action);
        if (actionMap != null) {
            actionMap.remove(playerUuid);
        }
    }

    public void clearAll() {
        cooldowns.clear();
    }
}
