package com.calvilio.modules.profile;

import com.calvilio.CalviLioPlugin;
import com.calvilio.modules.settings.UserSettings;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Thin facade over UserSettings for combat and playtime stats; each kill or death change is saved
 * in the background right away.
 */
public class ProfileManager {

    private final CalviLioPlugin plugin;

    public ProfileManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    public int getKills(UUID uuid) {
        return plugin.getSettingsManager().getSettings(uuid).getKills();
    }

    public int getDeaths(UUID uuid) {
        return plugin.getSettingsManager().getSettings(uuid).getDeaths();
    }

    public long getPlaytimeSeconds(Player player) {
        if (player == null) return 0;
        UserSettings settings = plugin.getSettingsManager().getSettings(player.getUniqueId());
        long storedSeconds = settings.getPlaytime();
        // Current session seconds
        long currentSessionSeconds = (System.currentTimeMillis() - settings.getLastSeen()) / 1000L;
        return storedSeconds + Math.max(0, currentSessionSeconds);
    }

    /**
     * Folds the running session into the stored playtime, for a save that moves last-seen on or
     * ends the session. A last-seen of 0 means the load never landed (getSettings just made a
     * blank entry); counting from 0 would credit decades of playtime.
     */
    public void addSessionToPlaytime(Player player) {
        UserSettings settings = plugin.getSettingsManager().getSettings(player.getUniqueId());
        if (settings.getLastSeen() > 0) {
            settings.setPlaytime(getPlaytimeSeconds(player));
        }
    }

    public void addKill(UUID uuid) {
        UserSettings s = plugin.getSettingsManager().getSettings(uuid);
        s.addKill();
        plugin.getDatabaseManager().getUserDao().saveUserSettingsAsync(s);
    }

    public void addDeath(UUID uuid) {
        UserSettings s = plugin.getSettingsManager().getSettings(uuid);
        s.addDeath();
        plugin.getDatabaseManager().getUserDao().saveUserSettingsAsync(s);
    }
}
