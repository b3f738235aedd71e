/*
 * Builds and holds the single HikariCP pool that every storage class borrows connections from.
 * init reads the storage type and then configures one of two kinds of database: a file database
 * inside the plugin's data folder (SQLite or H2), or a remote MySQL/MariaDB server. It then opens
 * the pool. getConnection refuses to work before that, and close shuts the pool down. The resolved
 * type is kept so callers can pick an SQL dialect, as the team upsert does.
 */
package com.calvilio.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public class HikariConnectionProvider {

    private final Plugin plugin;
    private HikariDataSource dataSource;
    private DatabaseType dbType;

    public HikariConnectionProvider(Plugin plugin) {
        this.plugin = plugin;
    }

    public void init(FileConfiguration config) {
        // storage.type defaults to SQLITE. The type decides the pool name, the branch below, and
        // the dialect that getDbType later reports.
        this.dbType = DatabaseType.fromString(config.getString("storage.type", "SQLITE"));

        HikariConfig hikariConfig = new HikariConfig();
        // The pool name default includes the type, for example "CalviLioHikariPool-SQLITE".
        hikariConfig.setPoolName(config.getString("remote-storage.pool.pool-name", "CalviLioHikariPool-" + dbType.name()));

        if (dbType == DatabaseType.SQLITE) {
            // The .db extension is appended here, so the setting is a base name: calvilio_data
            // becomes calvilio_data.db inside the data folder.
            String filename = config.getString("file-storage.filename", "calvilio_data");
            File dbFile = new File(plugin.getDataFolder(), filename + ".db");
            // The data folder is created first so the database file has a directory to be created
            // in.
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }

            hikariConfig.setDriverClassName("org.sqlite.JDBC");
            // WAL journal mode and a 30 second busy timeout
            hikariConfig.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath() + "?journal_mode=WAL&busy_timeout=30000");
            
            // File backends still read pool sizes from the remote-storage.pool section, but their
            // timeouts are fixed: 30 s to obtain a connection, 10 min idle, and 30 min maximum
            // lifetime.
            hikariConfig.setMaximumPoolSize(config.getInt("remote-storage.pool.maximum-pool-size", 10));
            hikariConfig.setMinimumIdle(config.getInt("remote-storage.pool.minimum-idle", 2));
            hikariConfig.setConnectionTimeout(30000);
            hikariConfig.setIdleTimeout(600000);
            hikariConfig.setMaxLifetime(1800000);
        } else if (dbType == DatabaseType.H2) {
            String filename = config.getString("file-storage.filename", "calvilio_data");
            // Unlike the SQLite branch, no extension is added here; H2 appends its own file suffix
            // to this path.
            File dbFile = new File(plugin.getDataFolder(), filename);
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }

            hikariConfig.setDriverClassName("org.h2.Driver");
            // H2 in MySQL compatibility mode
            hikariConfig.setJdbcUrl("jdbc:h2:" + dbFile.getAbsolutePath() + ";MODE=MySQL");

            hikariConfig.setMaximumPoolSize(config.getInt("remote-storage.pool.maximum-pool-size", 10));
            hikariConfig.setMinimumIdle(config.getInt("remote-storage.pool.minimum-idle", 2));
            hikariConfig.setConnectionTimeout(30000);
            hikariConfig.setIdleTimeout(600000);
            hikariConfig.setMaxLifetime(1800000);
        } else {
            String host = config.getString("remote-storage.host", "127.0.0.1");
            int port = config.getInt("remote-storage.port", 3306);
            String database = config.getString("remote-storage.database", "calvilio_db");
            String username = config.getString("remote-storage.username", "root");
            String password = config.getString("remote-storage.password", "");
            boolean useSsl = config.getBoolean("remote-storage.use-ssl", false);

            // MYSQL selects the Connector/J driver and URL prefix. MARIADB, the only other value
            // that reaches this branch, gets the MariaDB ones.
            String driver = dbType == DatabaseType.MYSQL ? "com.mysql.cj.jdbc.Driver" : "org.mariadb.jdbc.Driver";
            String jdbcPrefix = dbType == DatabaseType.MYSQL ? "jdbc:mysql://" : "jdbc:mariadb://";

            hikariConfig.setDriverClassName(driver);
            hikariConfig.setJdbcUrl(jdbcPrefix + host + ":" + port + "/" + database + "?useSSL=" + useSsl + "&autoReconnect=true");
            hikariConfig.setUsername(username);
            hikariConfig.setPassword(password);

            hikariConfig.setMaximumPoolSize(config.getInt("remote-storage.pool.maximum-pool-size", 10));
            hikariConfig.setMinimumIdle(config.getInt("remote-storage.pool.minimum-idle", 2));
            hikariConfig.setConnectionTimeout(config.getLong("remote-storage.pool.connection-timeout", 30000));
            hikariConfig.setIdleTimeout(config.getLong("remote-storage.pool.idle-timeout", 600000));
            hikariConfig.setMaxLifetime(config.getLong("remote-storage.pool.max-lifetime", 1800000));

            // Turns on driver-side prepared statement caching: up to 250 statements per
            // connection, each with SQL text of up to 2048 characters.
            hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
            hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
            hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        }

        // Creating the data source starts the pool, so a bad URL or an unreachable server throws
        // here, inside init.
        this.dataSource = new HikariDataSource(hikariConfig);
    }

    /**
     * Each caller must close the returned connection to hand it back to the pool, as every DAO
     * here does with try-with-resources.
     */
    public Connection getConnection() throws SQLException {
        if (dataSource == null) {
            throw new SQLException("HikariDataSource has not been initialized!");
        }
        return dataSource.getConnection();
    }

    public DatabaseType getDbType() {
        return dbType;
    }

    /**
     * The isClosed check makes a repeated close do nothing.
     */
    public void close() {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
