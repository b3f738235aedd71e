/*
 * Reads and writes a player's personal homes in calvilio_player_homes, one row per home keyed by a
 * UUID id. The load returns a CompletableFuture of that player's homes, while save and delete are
 * fire-and-forget tasks handed to SchedulerUtils. Home names are lowercased on every write and
 * delete. As a result, a save replaces and a delete removes a home whatever the case of the name
 * passed in.
 */
package com.calvilio.storage.dao;

import com.calvilio.modules.home.PlayerHome;
import com.calvilio.storage.HikariConnectionProvider;
import com.calvilio.utilities.SchedulerUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class PlayerHomeDao {

    private final Plugin plugin;
    private final HikariConnectionProvider provider;

    public PlayerHomeDao(Plugin plugin, HikariConnectionProvider provider) {
        this.plugin = plugin;
        this.provider = provider;
    }

    /**
     * A row whose world is not currently loaded is skipped rather than failing, so that home is
     * missing from the result but stays in the table. On SQLException the error is logged, and the
     * homes collected so far are returned, possibly none.
     */
    public CompletableFuture<List<PlayerHome>> loadPlayerHomes(UUID uuid) {
        return SchedulerUtils.supplyAsync(() -> {
            List<PlayerHome> homes = new ArrayList<>();
            String sql = "SELECT * FROM calvilio_player_homes WHERE uuid = ?";

            try (Connection conn = provider.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String worldName = rs.getString("world");
                        World w = Bukkit.getWorld(worldName);
                        if (w != null) {
                            Location loc = new Location(w, rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"), rs.getFloat("yaw"), rs.getFloat("pitch"));
                            // The name comes back lowercased, because saveHomeAsync stores it that
                            // way.
                            homes.add(new PlayerHome(UUID.fromString(rs.getString("id")), uuid, rs.getString("home_name"), loc));
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load personal homes for " + uuid + ": " + e.getMessage());
            }
            return homes;
        });
    }

    /**
     * Runs a delete and then an insert on one connection. For example, saving a home named Base
     * first removes the player's row named base, then inserts a new row under the home's own id.
     * Errors are only logged, so the caller gets no result.
     */
    public void saveHomeAsync(PlayerHome home) {
        SchedulerUtils.runAsync(() -> {
            try (Connection conn = provider.getConnection()) {
                // Replace any existing home with the same name
                try (PreparedStatement del = conn.prepareStatement("DELETE FROM calvilio_player_homes WHERE uuid = ? AND home_name = ?")) {
                    del.setString(1, home.getPlayerUuid().toString());
                    del.setString(2, home.getName().toLowerCase());
                    del.executeUpdate();
                }

                String ins = "INSERT INTO calvilio_player_homes (id, uuid, home_name, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement ps = conn.prepareStatement(ins)) {
                    ps.setString(1, home.getId().toString());
                    ps.setString(2, home.getPlayerUuid().toString());
                    ps.setString(3, home.getName().toLowerCase());
                    ps.setString(4, home.getLocation().getWorld().getName());
                    ps.setDouble(5, home.getLocation().getX());
                    ps.setDouble(6, home.getLocation().getY());
                    ps.setDouble(7, home.getLocation().getZ());
                    ps.setFloat(8, home.getLocation().getYaw());
                    ps.setFloat(9, home.getLocation().getPitch());
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save personal home " + home.getName() + ": " + e.getMessage());
            }
        });
    }

    /**
     * Deleting a name the player does not have affects zero rows. Errors are only logged, and the
     * caller gets no result.
     */
    public void deleteHomeAsync(UUID uuid, String homeName) {
        SchedulerUtils.runAsync(() -> {
            try (Connection conn = provider.getConnection();
                 PreparedStatement ps = conn.prepareStatement("DELETE FROM calvilio_player_homes WHERE uuid = ? AND home_name = ?")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, homeName.toLowerCase());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to delete personal home " + homeName + ": " + e.getMessage());
            }
        });
    }
}
