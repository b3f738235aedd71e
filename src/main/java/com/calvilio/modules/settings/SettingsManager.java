package com.calvilio.modules.settings;

import com.calvilio.CalviLioPlugin;
import com.calvilio.utilities.SchedulerUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class SettingsManager {

    private final CalviLioPlugin plugin;
    private final Map<UUID, UserSettings> cache = new ConcurrentHashMap<>();

    public SettingsManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The load is asynchronous; until it lands, getSettings answers defaults that are not cached.
     * The entry is cached on the player's own scheduler, which drops it once the player has left.
     */
    public void loadPlayer(Player player) {
        plugin.getDatabaseManager().getUserDao().loadUserSettings(player.getUniqueId(), player.getName())
                .thenAccept(settings -> {
                    // The username and last-seen are refreshed from the live player, so stored
                    // values are replaced on each join.
                    settings.setUsername(player.getName());
                    settings.setLastSeen(System.currentTimeMillis());
                    SchedulerUtils.runEntitySync(player, () -> cache.put(player.getUniqueId(), settings));
                });
    }

    /**
     * The save is queued before the cache entry is removed, so the removal does not drop unsaved
     * changes. Nothing happens when the player was never cached.
     */
    public void savePlayer(Player player, boolean remove) {
        UserSettings settings = cache.get(player.getUniqueId());
        if (settings != null) {
            settings.setLastSeen(System.currentTimeMillis());
            plugin.getDatabaseManager().getUserDao().saveUserSettingsAsync(settings);
            if (remove) {
                cache.remove(player.getUniqueId());
            }
        }
    }

    /**
     * The blocking save here suits shutdown, where async tasks may not get to run.
     */
    public void saveAll() {
        for (UserSettings settings : cache.values()) {
            plugin.getDatabaseManager().getUserDao().saveUserSettingsSync(settings);
        }
    }

    public UserSettings getSettings(UUID uuid) {
        // A player not cached (offline, or still loading) gets a default entry named "Unknown"
        // that is not cached, so no save writes it over the stored settings.
        UserSettings settings = cache.get(uuid);
        return settings != null ? settings : new UserSettings(uuid, "Unknown");
    }

    /**
     * Checks if the player accepts teleport requests; true when no settings are cached.
     */
    public boolean isTpaAllowed(UUID uuid) {
        UserSettings s = cache.get(uuid);
        // This checks only the global toggle, not the per-type incoming flags.
        return s == null || s.isTpaToggle();
    }
}
