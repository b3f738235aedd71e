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
