/*
 * Loads and saves one player's settings and statistics row in the calvilio_users table.
 * loadUserSettings runs as an async task through SchedulerUtils and reads the row by UUID. When no
 * row exists, it builds a new profile and writes it at once through saveUserSettingsSync. Saves
 * are upserts keyed on uuid, and their SQL text and parameter count depend on the provider's
 * database type: SQLite binds 32 parameters and every other type binds 17. SQL errors are logged
 * through the plugin's logger rather than thrown to callers.
 */
package com.calvilio.storage.dao;

import com.calvilio.modules.settings.UserSettings;
import com.calvilio.storage.DatabaseType;
import com.calvilio.storage.HikariConnectionProvider;
import com.calvilio.utilities.SchedulerUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.Plugin;

public class UserDao {
    private final Plugin plugin;
    /**
     * Supplies pooled connections and the database type that picks the upsert dialect in
     * saveUserSettingsSync.
     */
    private final HikariConnectionProvider provider;

    public UserDao(Plugin plugin, HikariConnectionProvider provider) {
        this.plugin = plugin;
        this.provider = provider;
    }

    /**
     * Returns a future completed off the main thread. defaultUsername is used only when no row
     * exists or the query fails; an existing row keeps its stored username. Exceptions other than
     * SQLException escape the supplier, and supplyAsync then completes the future exceptionally.
     */
    public CompletableFuture<UserSettings> loadUserSettings(UUID uuid, String defaultUsername) {
        return SchedulerUtils.supplyAsync(() -> {
            String sql = "SELECT * FROM calvilio_users WHERE uuid = ?";
            try (Connection conn = provider.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        UserSettings settings = new UserSettings(uuid, rs.getString("username"));
                        settings.setTpaToggle(rs.getBoolean("tpa_toggle"));
                        
                        // If reading either column throws, the exception is swallowed and any
                        // field not yet set keeps the value from the UserSettings constructor.
                        // Loading then continues with the remaining columns.
                        try {
                            settings.setTpaIncoming(rs.getBoolean("tpa_incoming"));
                            settings.setTpahereIncoming(rs.getBoolean("tpahere_incoming"));
                        } catch (Exception ignored) {}

                        settings.setFastCrystal(rs.getBoolean("fast_crystal"));
                        settings.setSounds(rs.getBoolean("sounds"));
                        settings.setParticles(rs.getBoolean("particles"));
                        settings.setChatEffects(rs.getBoolean("chat_effects"));
                        settings.setPrivateMessages(rs.getBoolean("private_messages"));
                        settings.setScoreboard(rs.getBoolean("scoreboard"));
                        settings.setAutoAccept(rs.getBoolean("auto_accept"));
                        settings.setKills(rs.getInt("kills"));
                        settings.setDeaths(rs.getInt("deaths"));
                        settings.setPlaytime(rs.getLong("playtime"));
                        settings.setFirstJoin(rs.getLong("first_join"));
                        settings.setLastSeen(rs.getLong("last_seen"));
                        return settings;
                    }

                    // Create default profile
                    UserSettings defaultSettings = new UserSettings(uuid, defaultUsername);
                    defaultSettings.setFirstJoin(System.currentTimeMillis());
                    defaultSettings.setLastSeen(System.currentTimeMillis());
                    // The new profile is written before returning so the next load finds a row.
                    // This save takes a second pooled connection while the query's connection is
                    // still open, and a failure there is only logged.
                    saveUserSettingsSync(defaultSettings);
                    return defaultSettings;
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load user settings for " + uuid + ": " + e.getMessage());
                // After a query failure the caller still gets a usable profile, but it is not
                // written, and its first-join and last-seen times are not set here.
                return new UserSettings(uuid, defaultUsername);
            }
        });
    }

    /**
     * Fire-and-forget: the caller gets no signal when the write finishes or fails, only the log
     * entry from saveUserSettingsSync.
     */
    public void saveUserSettingsAsync(UserSettings settings) {
        SchedulerUtils.runAsync(() -> saveUserSettingsSync(settings));
    }

    /**
     * Synchronized on this DAO, so concurrent saves from async tasks run one at a time. Neither
     * dialect lists first_join in its update part, so an existing row keeps its stored first-join
     * time even if the object holds a different one.
     */
    public synchronized void saveUserSettingsSync(UserSettings settings) {
        String sql = "INSERT INTO calvilio_users (uuid, username, tpa_toggle, tpa_incoming, tpahere_incoming, fast_crystal, sounds, particles, chat_effects, private_messages, scoreboard, auto_accept, kills, deaths, playtime, first_join, last_seen) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                     "ON CONFLICT(uuid) DO UPDATE SET username=?, tpa_toggle=?, tpa_incoming=?, tpahere_incoming=?, fast_crystal=?, sounds=?, particles=?, chat_effects=?, private_messages=?, scoreboard=?, auto_accept=?, kills=?, deaths=?, playtime=?, last_seen=?;";
        
        // MySQL, MariaDB and H2 (MySQL mode) use ON DUPLICATE KEY UPDATE instead of ON CONFLICT
        if (provider.getDbType() != DatabaseType.SQLITE) {
            // VALUES(column) refers to the value the INSERT tried to write, so the update part
            // needs no placeholders of its own and only parameters 1 to 17 are bound.
            sql = "INSERT INTO calvilio_users (uuid, username, tpa_toggle, tpa_incoming, tpahere_incoming, fast_crystal, sounds, particles, chat_effects, private_messages, scoreboard, auto_accept, kills, deaths, playtime, first_join, last_seen) " +
                  "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                  "ON DUPLICATE KEY UPDATE username=VALUES(username), tpa_toggle=VALUES(tpa_toggle), tpa_incoming=VALUES(tpa_incoming), tpahere_incoming=VALUES(tpahere_incoming), fast_crystal=VALUES(fast_crystal), sounds=VALUES(sounds), particles=VALUES(particles), chat_effects=VALUES(chat_effects), private_messages=VALUES(private_messages), scoreboard=VALUES(scoreboard), auto_accept=VALUES(auto_accept), kills=VALUES(kills), deaths=VALUES(deaths), playtime=VALUES(playtime), last_seen=VALUES(last_seen);";
        }

        try (Connection conn = provider.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            
            ps.setString(1, settings.getUuid().toString());
            ps.setString(2, settings.getUsername());
            ps.setBoolean(3, settings.isTpaToggle());
            ps.setBoolean(4, settings.isTpaIncoming());
            ps.setBoolean(5, settings.isTpahereIncoming());
            ps.setBoolean(6, settings.isFastCrystal());
            ps.setBoolean(7, settings.isSounds());
            ps.setBoolean(8, settings.isParticles());
            ps.setBoolean(9, settings.isChatEffects());
            ps.setBoolean(10, settings.isPrivateMessages());
            ps.setBoolean(11, settings.isScoreboard());
            ps.setBoolean(12, settings.isAutoAccept());
            ps.setInt(13, settings.getKills());
            ps.setInt(14, settings.getDeaths());
            ps.setLong(15, settings.getPlaytime());
            ps.setLong(16, settings.getFirstJoin());
            ps.setLong(17, settings.getLastSeen());

            // Update fields
            if (provider.getDbType() != DatabaseType.SQLITE) {
                // MySQL uses VALUES(...) so we don't need to repeat the parameters
            } else {
                // SQLite's update part has its own 15 placeholders, numbered 18 to 32 in the order
                // of the SET list. Because first_join is absent there, playtime lands on 31 and
                // last_seen on 32.
                ps.setString(18, settings.getUsername());
                ps.setBoolean(19, settings.isTpaToggle());
                ps.setBoolean(20, settings.isTpaIncoming());
                ps.setBoolean(21, settings.isTpahereIncoming());
                ps.setBoolean(22, settings.isFastCrystal());
                ps.setBoolean(23, settings.isSounds());
                ps.setBoolean(24, settings.isParticles());
                ps.setBoolean(25, settings.isChatEffects());
                ps.setBoolean(26, settings.isPrivateMessages());
                ps.setBoolean(27, settings.isScoreboard());
                ps.setBoolean(28, settings.isAutoAccept());
                ps.setInt(29, settings.getKills());
                ps.setInt(30, settings.getDeaths());
                ps.setLong(31, settings.getPlaytime());
                ps.setLong(32, settings.getLastSeen());
            }
            
            ps.executeUpdate();
        } catch (SQLException e) {
            // The exception is not rethrown, so callers of either save method cannot tell a failed
            // write from a successful one.
            plugin.getLogger().severe("Failed to save user settings for " + settings.getUuid() + ": " + e.getMessage());
        }
    }
}
