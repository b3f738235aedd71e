/*
 * Persists teams across two tables: calvilio_teams holds each team's leader, balance,
 * friendly-fire flag and home, and calvilio_team_members holds one row per member with their role.
 * loadAllTeams rebuilds every team with two queries. saveTeamAsync upserts the team row and then
 * rewrites its member rows, and deleteTeamAsync removes both. The upsert SQL is chosen from the
 * provider's database type, so this relies on init having set it. All work goes through
 * SchedulerUtils, and failures are logged rather than reported to callers.
 */
package com.calvilio.storage.dao;

import com.calvilio.modules.team.Team;
import com.calvilio.modules.team.TeamRole;
import com.calvilio.storage.DatabaseType;
import com.calvilio.storage.HikariConnectionProvider;
import com.calvilio.utilities.SchedulerUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class TeamDao {

    private final Plugin plugin;
    private final HikariConnectionProvider provider;

    public TeamDao(Plugin plugin, HikariConnectionProvider provider) {
        this.plugin = plugin;
        this.provider = provider;
    }

    /**
     * Teams must be read before members, because each member row is attached by looking its team
     * up in the map. A member whose team name matches no loaded team is dropped. Map keys are
     * lowercased names, so a team stored as Red is found under red, and member rows match it
     * whatever their case. On SQLException the teams read so far are returned.
     */
    public CompletableFuture<Map<String, Team>> loadAllTeams() {
        return SchedulerUtils.supplyAsync(() -> {
            Map<String, Team> teams = new HashMap<>();
            String sqlTeams = "SELECT * FROM calvilio_teams";
            String sqlMembers = "SELECT * FROM calvilio_team_members";

            try (Connection conn = provider.getConnection()) {
                // Load teams
                try (PreparedStatement ps = conn.prepareStatement(sqlTeams);
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String name = rs.getString("team_name");
                        UUID leader = UUID.fromString(rs.getString("leader_uuid"));
                        double balance = rs.getDouble("balance");
                        boolean friendlyFire = rs.getBoolean("friendly_fire");
                        
                        Location home = null;
                        String worldName = rs.getString("home_world");
                        // A home is rebuilt only when a world name is stored and that world is
                        // loaded; otherwise the team loads with no home. This is how a team saved
                        // without a home, written as a null world with zero coordinates, reads
                        // back as homeless.
                        if (worldName != null && !worldName.isEmpty()) {
                            World w = Bukkit.getWorld(worldName);
                            if (w != null) {
                                home = new Location(w, rs.getDouble("home_x"), rs.getDouble("home_y"), rs.getDouble("home_z"), rs.getFloat("home_yaw"), rs.getFloat("home_pitch"));
                            }
                        }

                        // The leader goes to the constructor, and balance, friendly fire and home
                        // are applied through setters. Membership comes only from the member rows
                        // read below.
                        Team team = new Team(name, leader);
                        team.setBalance(balance);
                        team.setFriendlyFire(friendlyFire);
                        if (home != null) {
                            team.setHomeLocation(home);
                        }
                        teams.put(name.toLowerCase(), team);
                    }
                }

                // Load members
                try (PreparedStatement ps = conn.prepareStatement(sqlMembers);
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UUID memberUuid = UUID.fromString(rs.getString("uuid"));
                        String teamName = rs.getString("team_name").toLowerCase();
                        TeamRole role = TeamRole.valueOf(rs.getString("role"));

                        Team team = teams.get(teamName);
                        if (team != null) {
                            team.addMemberQuietly(memberUuid, role);
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load teams from database: " + e.getMessage());
            }
            return teams;
        });
    }

    /**
     * Upserts the team row keyed by team_name, then clears and reinserts all of its member rows.
     * The three statements share one connection and each runs on its own. The name is written
     * exactly as the team holds it, while loadAllTeams lowercases it only for its map keys.
     */
    public void saveTeamAsync(Team team) {
        SchedulerUtils.runAsync(() -> {
            // Upsert for SQLite with the update values bound a second time as parameters 11
            // to 19.
            String sqlTeam = "INSERT INTO calvilio_teams (team_name, leader_uuid, balance, friendly_fire, home_world, home_x, home_y, home_z, home_yaw, home_pitch) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                    "ON CONFLICT(team_name) DO UPDATE SET leader_uuid=?, balance=?, friendly_fire=?, home_world=?, home_x=?, home_y=?, home_z=?, home_yaw=?, home_pitch=?;";
            
            // MySQL, MariaDB and H2 use VALUES() to reuse the insert values, so only parameters 1 to
            // 10 are bound.
            if (provider.getDbType() != DatabaseType.SQLITE) {
                sqlTeam = "INSERT INTO calvilio_teams (team_name, leader_uuid, balance, friendly_fire, home_world, home_x, home_y, home_z, home_yaw, home_pitch) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE leader_uuid=VALUES(leader_uuid), balance=VALUES(balance), friendly_fire=VALUES(friendly_fire), " +
                        "home_world=VALUES(home_world), home_x=VALUES(home_x), home_y=VALUES(home_y), home_z=VALUES(home_z), home_yaw=VALUES(home_yaw), home_pitch=VALUES(home_pitch);";
            }

            try (Connection conn = provider.getConnection()) {
                // Save team data
                try (PreparedStatement ps = conn.prepareStatement(sqlTeam)) {
                    ps.setString(1, team.getName());
                    ps.setString(2, team.getLeaderUuid().toString());
                    ps.setDouble(3, team.getBalance());
                    ps.setBoolean(4, team.isFriendlyFire());
                    
                    // A missing home, or one whose world is null, is stored as a null world name
                    // with zero coordinates and angles.
                    Location home = team.getHomeLocation();
                    if (home != null && home.getWorld() != null) {
                        ps.setString(5, home.getWorld().getName());
                        ps.setDouble(6, home.getX());
                        ps.setDouble(7, home.getY());
                        ps.setDouble(8, home.getZ());
                        ps.setFloat(9, home.getYaw());
                        ps.setFloat(10, home.getPitch());
                    } else {
                        ps.setString(5, null);
                        ps.setDouble(6, 0);
                        ps.setDouble(7, 0);
                        ps.setDouble(8, 0);
                        ps.setFloat(9, 0);
                        ps.setFloat(10, 0);
                    }

                    // Only the SQLite statement has placeholders 11 to 19. The VALUES() form has
                    // just ten, so binding index 11 there would throw SQLException.
                    if (provider.getDbType() == DatabaseType.SQLITE) {
                        ps.setString(11, team.getLeaderUuid().toString());
                        ps.setDouble(12, team.getBalance());
                        ps.setBoolean(13, team.isFriendlyFire());
                        
                        if (home != null && home.getWorld() != null) {
                            ps.setString(14, home.getWorld().getName());
                            ps.setDouble(15, home.getX());
                            ps.setDouble(16, home.getY());
                            ps.setDouble(17, home.getZ());
                            ps.setFloat(18, home.getYaw());
                            ps.setFloat(19, home.getPitch());
                        } else {
                            ps.setString(14, null);
                            ps.setDouble(15, 0);
                            ps.setDouble(16, 0);
                            ps.setDouble(17, 0);
                            ps.setFloat(18, 0);
                            ps.setFloat(19, 0);
                        }
                    }

                    ps.executeUpdate();
                }

                // Delete old members to save new
                try (PreparedStatement del = conn.prepareStatement("DELETE FROM calvilio_team_members WHERE team_name = ?")) {
                    del.setString(1, team.getName());
                    del.executeUpdate();
                }

                // Insert current members list
                String insMember = "INSERT INTO calvilio_team_members (uuid, team_name, role) VALUES (?, ?, ?)";
                try (PreparedStatement ps = conn.prepareStatement(insMember)) {
                    // All members are queued and sent in one executeBatch call. With an empty
                    // member map nothing is queued, so the team is left with no member rows.
                    for (Map.Entry<UUID, TeamRole> entry : team.getMembers().entrySet()) {
                        ps.setString(1, entry.getKey().toString());
                        ps.setString(2, team.getName());
                        ps.setString(3, entry.getValue().name());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save team " + team.getName() + ": " + e.getMessage());
            }
        });
    }

    /**
     * Member rows are removed before the team row. The name is bound exactly as passed, without
     * the lowercasing that loadAllTeams applies to its map keys.
     */
    public void deleteTeamAsync(String teamName) {
        SchedulerUtils.runAsync(() -> {
            try (Connection conn = provider.getConnection()) {
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM calvilio_team_members WHERE team_name = ?")) {
                    ps.setString(1, teamName);
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM calvilio_teams WHERE team_name = ?")) {
                    ps.setString(1, teamName);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to delete team " + teamName + ": " + e.getMessage());
            }
        });
    }
}
