/*
 * Reads are served from the map alone, and each write or delete updates the map at once, then
 * queues the matching SQL on a background task. The constructor starts the only load, which also
 * fills the map asynchronously, so lookups made straight after construction may find nothing yet.
 * A teleport resolves the name and waits a configured number of seconds unless the player holds a
 * bypass permission. The wait is cancelled if the player moves, and it ends with an asynchronous
 * teleport and success effects.
 */
package com.calvilio.modules.spawn;

import com.calvilio.CalviLioPlugin;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.ParticleUtils;
import com.calvilio.utilities.SchedulerUtils;
import com.calvilio.utilities.SoundUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Holds every spawn point in memory under lowercase names and mirrors changes to the calvilio_spawns
 * table off the main thread.
 */
public class SpawnManager {

    private final CalviLioPlugin plugin;
    /**
     * The map is concurrent because the load task fills it on a background thread while commands
     * read and change it.
     */
    private final Map<String, Location> spawns = new ConcurrentHashMap<>();

    public SpawnManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
        loadSpawns();
    }

    private void loadSpawns() {
        SchedulerUtils.runAsync(() -> {
            // Clearing first makes a load replace the map's contents instead of merging into them.
            spawns.clear();
            String sql = "SELECT * FROM calvilio_spawns";
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("spawn_name").toLowerCase();
                    String worldName = rs.getString("world");
                    World w = Bukkit.getWorld(worldName);
                    // Rows whose world is not loaded are skipped. They stay in the table but never
                    // reach the map.
                    if (w != null) {
                        Location loc = new Location(w, rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"), rs.getFloat("yaw"), rs.getFloat("pitch"));
                        spawns.put(name, loc);
                    }
                }
                plugin.getLogger().info("✔ Loaded " + spawns.size() + " server spawn points asynchronously!");
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load spawns: " + e.getMessage());
            }
        });
    }

    /**
     * A null or empty name falls back to settings.default-spawn. The lookup ignores case because
     * keys are stored lowercase, and it returns null when no entry matches.
     */
    public Location getSpawn(String name) {
        if (name == null || name.isEmpty()) {
            name = plugin.getConfigManager().getSpawn().getString("settings.default-spawn", "default");
        }
        return spawns.get(name.toLowerCase());
    }

    public void setSpawn(String name, Location loc) {
        if (name == null || name.isEmpty()) {
            name = plugin.getConfigManager().getSpawn().getString("settings.default-spawn", "default");
        }
        final String finalName = name.toLowerCase();
        // The map gets a copy, so later changes to the caller's Location object do not move the
        // stored spawn.
        spawns.put(finalName, loc.clone());

        SchedulerUtils.runAsync(() -> {
            String sql = "INSERT INTO calvilio_spawns (spawn_name, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT(spawn_name) DO UPDATE SET world=?, x=?, y=?, z=?, yaw=?, pitch=?;";
            // The default statement is the ON CONFLICT upsert form; MySQL, MariaDB and H2 get ON
            // DUPLICATE KEY UPDATE instead.
            if (plugin.getDatabaseManager().getUserDao() != null && (plugin.getConfigManager().getDatabase().getString("storage.type", "SQLITE").equalsIgnoreCase("MYSQL") || plugin.getConfigManager().getDatabase().getString("storage.type", "SQLITE").equalsIgnoreCase("MARIADB") || plugin.getConfigManager().getDatabase().getString("storage.type", "SQLITE").equalsIgnoreCase("H2"))) {
                // This form reuses the inserted values through VALUES(), so it has only seven
                // placeholders. The ON CONFLICT form repeats all six fields and needs thirteen.
                sql = "INSERT INTO calvilio_spawns (spawn_name, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE world=VALUES(world), x=VALUES(x), y=VALUES(y), z=VALUES(z), yaw=VALUES(yaw), pitch=VALUES(pitch);";
            }

            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, finalName);
                ps.setString(2, loc.getWorld().getName());
                ps.setDouble(3, loc.getX());
                ps.setDouble(4, loc.getY());
                ps.setDouble(5, loc.getZ());
                ps.setFloat(6, loc.getYaw());
                ps.setFloat(7, loc.getPitch());
                // Branching on the chosen statement text keeps the bind count in step with it: 7
                // for the DUPLICATE KEY form and 13 for the other.
                if (!sql.contains("DUPLICATE KEY")) {
                    ps.setString(8, loc.getWorld().getName());
                    ps.setDouble(9, loc.getX());
                    ps.setDouble(10, loc.getY());
                    ps.setDouble(11, loc.getZ());
                    ps.setFloat(12, loc.getYaw());
                    ps.setFloat(13, loc.getPitch());
                }
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save spawn point " + finalName + ": " + e.getMessage());
            }
        });
    }

    public boolean removeSpawn(String name) {
        if (name == null || name.isEmpty()) {
            name = plugin.getConfigManager().getSpawn().getString("settings.default-spawn", "default");
        }
        final String finalName = name.toLowerCase();
        // Only a name present in memory triggers the database delete. A row skipped at load
        // because its world was missing is not deleted through here.
        if (spawns.remove(finalName) != null) {
            SchedulerUtils.runAsync(() -> {
                try (Connection conn = plugin.getDatabaseManager().getConnection();
                     PreparedStatement ps = conn.prepareStatement("DELETE FROM calvilio_spawns WHERE spawn_name = ?")) {
                    ps.setString(1, finalName);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    plugin.getLogger().severe("Failed to delete spawn point " + finalName + ": " + e.getMessage());
                }
            });
            // This returns before the background delete has run.
            return true;
        }
        return false;
    }

    public void startSpawnTeleport(Player player, String spawnName) {
        if (spawnName == null || spawnName.isEmpty()) {
            spawnName = plugin.getConfigManager().getSpawn().getString("settings.default-spawn", "default");
        }
        Location loc = getSpawn(spawnName);
        if (loc == null || loc.getWorld() == null) {
            Map<String, String> ph = new HashMap<>();
            ph.put("spawn", spawnName);
            MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("spawn.spawn-not-found"), ph);
            SoundUtils.playError(player);
            return;
        }

        int countdown = plugin.getConfigManager().getSpawn().getInt("settings.countdown-seconds", 3);
        // Holding calvilio.bypass.cooldown or calvilio.* forces an immediate teleport, and the
        // teleporting message then shows a countdown of 0.
        if (player.hasPermission("calvilio.bypass.cooldown") || player.hasPermission("calvilio.*")) {
            countdown = 0;
        }

        Map<String, String> ph = new HashMap<>();
        ph.put("spawn", spawnName);
        ph.put("countdown", String.valueOf(countdown));
        MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("spawn.teleporting"), ph);

        // A configured value of zero or below also teleports at once.
        if (countdown <= 0) {
            executeSpawnTeleport(player, loc);
        } else {
            startCountdown(player, loc, countdown);
        }
    }

    private void startCountdown(Player player, Location target, int initialSeconds) {
        // The start position is captured once. Every run compares against this point, not against
        // where the player stood on the previous run.
        Location initialLoc = player.getLocation().clone();
        SchedulerUtils.runEntitySync(player, new Runnable() {
            int remaining = initialSeconds;

            @Override
            public void run() {
                // When the player is offline, the chain ends silently because nothing is
                // rescheduled.
                if (!player.isOnline()) return;

                // A squared distance above 1.5 means a move of more than about 1.22 blocks, and a
                // world change also cancels. Returning without rescheduling ends the countdown.
                if (initialLoc.getWorld() != player.getWorld() || initialLoc.distanceSquared(player.getLocation()) > 1.5) {
                    MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Teleportation to spawn cancelled because you moved!", null);
                    SoundUtils.playError(player);
                    return;
                }

                // With 3 seconds the task runs four times. The first three runs, with remaining at
                // 3, 2 and 1, show effects and count down; the fourth teleports, about three
                // seconds after the first.
                if (remaining <= 0) {
                    executeSpawnTeleport(player, target);
                } else {
                    ParticleUtils.spawnTeleportStart(player);
                    SoundUtils.playTeleportStart(player);
                    remaining--;
                    // The task waits 20 ticks, one second at the normal tick rate, then returns to
                    // the player's scheduler context and reruns this same object. Because the
                    // object is reused, remaining carries over between runs.
                    SchedulerUtils.runAsyncDelayed(() -> SchedulerUtils.runEntitySync(player, this), 20L);
                }
            }
        });
    }

    private void executeSpawnTeleport(Player player, Location loc) {
        // Effects play only when the teleport reports success. A failed teleport ends quietly,
        // with no message.
        player.teleportAsync(loc).thenAccept(success -> {
            if (success) {
                ParticleUtils.spawnTeleportComplete(player);
                SoundUtils.playSuccess(player);
            }
        });
    }

    /**
     * This returns the live map, not a copy, so callers see and can change the manager's state.
     * The commands copy its keys before handing them out.
     */
    public Map<String, Location> getSpawns() {
        return spawns;
    }
}
