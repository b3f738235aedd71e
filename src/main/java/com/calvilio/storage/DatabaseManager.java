/*
 * Owns the storage layer's startup and shutdown. init builds the Hikari pool from the database
 * config, may run the schema migration, and then creates the five DAOs, which all share that one
 * provider. The getters expose those DAOs and raw pooled connections, so they are only usable once
 * init has returned.
 */
package com.calvilio.storage;

import com.calvilio.storage.dao.AuctionDao;
import com.calvilio.storage.dao.EnderChestDao;
import com.calvilio.storage.dao.PlayerHomeDao;
import com.calvilio.storage.dao.TeamDao;
import com.calvilio.storage.dao.UserDao;

import java.sql.Connection;
import java.sql.SQLException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public class DatabaseManager {

    private final Plugin plugin;
    private HikariConnectionProvider connectionProvider;

    private UserDao userDao;
    private AuctionDao auctionDao;
    private TeamDao teamDao;
    private EnderChestDao enderChestDao;
    private PlayerHomeDao playerHomeDao;

    public DatabaseManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The order matters: the pool must exist before the migration borrows a connection, and the
     * migration runs before any DAO is built. automatic-migration defaults to true when the key is
     * absent. If the migration fails it throws IllegalStateException out of init, so no DAO field
     * is ever assigned.
     */
    public void init(FileConfiguration databaseConfig) {
        this.connectionProvider = new HikariConnectionProvider(plugin);
        this.connectionProvider.init(databaseConfig);

        if (databaseConfig.getBoolean("automatic-migration", true)) {
            new DatabaseMigration(plugin, connectionProvider).runMigrations();
        }

        this.userDao = new UserDao(plugin, connectionProvider);
        this.auctionDao = new AuctionDao(plugin, connectionProvider);
        this.teamDao = new TeamDao(plugin, connectionProvider);
        this.enderChestDao = new EnderChestDao(plugin, connectionProvider);
        this.playerHomeDao = new PlayerHomeDao(plugin, connectionProvider);
    }

    public Connection getConnection() throws SQLException {
        return connectionProvider.getConnection();
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public AuctionDao getAuctionDao() {
        return auctionDao;
    }

    public TeamDao getTeamDao() {
        return teamDao;
    }

    public EnderChestDao getEnderChestDao() {
        return enderChestDao;
    }

    public PlayerHomeDao getPlayerHomeDao() {
        return playerHomeDao;
    }

    /**
     * The null check lets shutdown run even when init was never called, and the provider's own
     * isClosed check makes a second call do nothing.
     */
    public void shutdown() {
        if (connectionProvider != null) {
            connectionProvider.close();
        }
    }
}
