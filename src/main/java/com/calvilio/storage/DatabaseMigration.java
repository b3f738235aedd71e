/*
 * Brings the database schema up to date in one pass. Eight CREATE TABLE IF NOT EXISTS statements
 * make any missing table, and then ALTER statements add columns to a users table that was created
 * without them. Everything runs on one pooled connection and one Statement, in array order. Any
 * failing CREATE aborts the whole run, while each ALTER failure is tolerated on its own.
 */
package com.calvilio.storage;

import java.sql.Connection;
import java.sql.Statement;

import org.bukkit.plugin.Plugin;

public class DatabaseMigration {

    private final Plugin plugin;
    private final HikariConnectionProvider provider;

    public DatabaseMigration(Plugin plugin, HikariConnectionProvider provider) {
        this.plugin = plugin;
        this.provider = provider;
    }

    public void runMigrations() {
        // Each entry is one complete statement. IDs and UUIDs are stored as 36-character strings,
        // coordinates as DOUBLE with FLOAT yaw and pitch, and times and counters as BIGINT or INT.
        // Because of IF NOT EXISTS, editing a column here changes only a fresh database; an
        // existing table is left exactly as it is.
        String[] schemas = {
            "CREATE TABLE IF NOT EXISTS calvilio_users (" +
                "uuid VARCHAR(36) PRIMARY KEY, " +
                "username VARCHAR(16), " +
                "tpa_toggle BOOLEAN DEFAULT TRUE, " +
                "tpa_incoming BOOLEAN DEFAULT TRUE, " +
                "tpahere_incoming BOOLEAN DEFAULT TRUE, " +
                "fast_crystal BOOLEAN DEFAULT FALSE, " +
                "sounds BOOLEAN DEFAULT TRUE, " +
                "particles BOOLEAN DEFAULT TRUE, " +
                "chat_effects BOOLEAN DEFAULT TRUE, " +
                "private_messages BOOLEAN DEFAULT TRUE, " +
                "scoreboard BOOLEAN DEFAULT TRUE, " +
                "auto_accept BOOLEAN DEFAULT FALSE, " +
                "kills INT DEFAULT 0, " +
                "deaths INT DEFAULT 0, " +
                "playtime BIGINT DEFAULT 0, " +
                "first_join BIGINT DEFAULT 0, " +
                "last_seen BIGINT DEFAULT 0" +
            ");",
            "CREATE TABLE IF NOT EXISTS calvilio_teams (" +
                "team_name VARCHAR(64) PRIMARY KEY, " +
                "leader_uuid VARCHAR(36) NOT NULL, " +
                "balance DOUBLE DEFAULT 0.0, " +
                "friendly_fire BOOLEAN DEFAULT FALSE, " +
                "home_world VARCHAR(64), " +
                "home_x DOUBLE, " +
                "home_y DOUBLE, " +
                "home_z DOUBLE, " +
                "home_yaw FLOAT, " +
                "home_pitch FLOAT" +
            ");",
            "CREATE TABLE IF NOT EXISTS calvilio_team_members (" +
                "uuid VARCHAR(36) PRIMARY KEY, " +
                "team_name VARCHAR(64) NOT NULL, " +
                "role VARCHAR(16) NOT NULL" +
            ");",
            "CREATE TABLE IF NOT EXISTS calvilio_auctions (" +
                "id VARCHAR(36) PRIMARY KEY, " +
                "seller_uuid VARCHAR(36) NOT NULL, " +
                "seller_name VARCHAR(16) NOT NULL, " +
                "price DOUBLE NOT NULL, " +
                "expiry_time BIGINT NOT NULL, " +
                "category VARCHAR(32) NOT NULL, " +
                "item_data TEXT NOT NULL, " +
                "status VARCHAR(16) DEFAULT 'ACTIVE'" +
            ");",
            "CREATE TABLE IF NOT EXISTS calvilio_auction_logs (" +
                "id VARCHAR(36) PRIMARY KEY, " +
                "item_name VARCHAR(64), " +
                "seller_uuid VARCHAR(36), " +
                "buyer_uuid VARCHAR(36), " +
                "price DOUBLE, " +
                "transaction_time BIGINT" +
            ");",
            "CREATE TABLE IF NOT EXISTS calvilio_spawns (" +
                "spawn_name VARCHAR(32) PRIMARY KEY, " +
                "world VARCHAR(64) NOT NULL, " +
                "x DOUBLE NOT NULL, " +
                "y DOUBLE NOT NULL, " +
                "z DOUBLE NOT NULL, " +
                "yaw FLOAT NOT NULL, " +
                "pitch FLOAT NOT NULL" +
            ");",
            "CREATE TABLE IF NOT EXISTS calvilio_enderchest (" +
                "uuid VARCHAR(36) PRIMARY KEY, " +
                "items_data TEXT NOT NULL" +
            ");",
            "CREATE TABLE IF NOT EXISTS calvilio_player_homes (" +
                "id VARCHAR(36) PRIMARY KEY, " +
                "uuid VARCHAR(36) NOT NULL, " +
                "home_name VARCHAR(32) NOT NULL, " +
                "world VARCHAR(64) NOT NULL, " +
                "x DOUBLE NOT NULL, " +
                "y DOUBLE NOT NULL, " +
                "z DOUBLE NOT NULL, " +
                "yaw FLOAT NOT NULL, " +
                "pitch FLOAT NOT NULL" +
            ");"
        };

        // Both columns are also in the calvilio_users CREATE above. On a fresh database these
        // ALTERs therefore fail and are skipped, and they only take effect on a users table that
        // lacks them. A column added to an existing table's CREATE needs a matching ALTER here to
        // reach databases that already exist.
        String[] alters = {
            "ALTER TABLE calvilio_users ADD COLUMN tpa_incoming BOOLEAN DEFAULT TRUE;",
            "ALTER TABLE calvilio_users ADD COLUMN tpahere_incoming BOOLEAN DEFAULT TRUE;"
        };

        // try-with-resources closes the statement and returns the connection to the pool whether
        // the migration succeeds or throws.
        try (Connection conn = provider.getConnection();
             Statement stmt = conn.createStatement()) {

            for (String sql : schemas) {
                stmt.execute(sql);
            }

            for (String alter : alters) {
                // The inner try keeps one failed ALTER from stopping the remaining ALTERs or the
                // success message.
                try {
                    stmt.execute(alter);
                } catch (Exception ignored) {
                    // Column already exists
                }
            }

            plugin.getLogger().info("Successfully verified and migrated database schema!");
        } catch (Exception e) {
            plugin.getLogger().severe("Error during database migration: " + e.getMessage());
            e.printStackTrace();
            // Without its tables no module can work, so the enable stops here.
            throw new IllegalStateException("Database migration failed", e);
        }
    }
}
