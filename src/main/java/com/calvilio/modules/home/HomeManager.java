/*
 * Keeps each player's homes in memory, keyed by player UUID and then by lower-cased home name, and
 * writes every change through to the home DAO asynchronously. loadPlayer fills the cache from the
 * database and unloadPlayer drops it. setHome, delHome and getHome work on the in-memory map.
 * startTeleport resolves a home, then either teleports at once or runs a once-a-second countdown
 * on the player's scheduler. The countdown cancels if the player moves or goes offline.
 */
package com.calvilio.modules.home;

import com.calvilio.CalviLioPlugin;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.ParticleUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class HomeManager {

    private final CalviLioPlugin plugin;
    /**
     * Both levels are concurrent maps because loadPlayer's callback may run on whatever thread
     * completes the DAO future while commands and menus read the same maps.
     */
    private final Map<UUID, Map<String, PlayerHome>> playerHomes = new ConcurrentHashMap<>();

    public HomeManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadPlayer(Player player) {
        // The load is not awaited, so getHomes may return an empty or partial map until this
        // callback has run.
        plugin.getDatabaseManager().getPlayerHomeDao().loadPlayerHomes(player.getUniqueId()).thenAccept(homes -> {
            Map<String, PlayerHome> map = getHomes(player.getUniqueId());
            for (PlayerHome h : homes) {
                // Keys are lower-case so lookups ignore case, matching how setHome, getHome and
                // delHome build keys. A home set before loading finished is newer and stays.
                map.putIfAbsent(h.getName().toLowerCase(), h);
            }
        });
    }

    public void unloadPlayer(Player player) {
        playerHomes.remove(player.getUniqueId());
    }

    public int getMaxHomes(Player player) {
        // Tiers are checked highest first, so a player with both limit.5 and limit.20 gets 20. The
        // unlimited tier returns 999, which the homes menu shows as Unlimited. Without any tier,
        // the configured default applies, falling back to 1.
        if (player.hasPermission("calvilio.homes.limit.unlimited") || player.hasPermission("calvilio.*")) {
            return 999;
        }
        if (player.hasPermission("calvilio.homes.limit.20")) {
            return 20;
        }
        if (player.hasPermission("calvilio.homes.limit.10")) {
            return 10;
        }
        if (player.hasPermission("calvilio.homes.limit.5")) {
            return 5;
        }
        if (player.hasPermission("calvilio.homes.limit.3")) {
            return 3;
        }
        if (player.hasPermission("calvilio.homes.limit.2")) {
            return 2;
        }
        return plugin.getConfigManager().getHomes().getInt("settings.default-limit", 1);
    }

    public Map<String, PlayerHome> getHomes(UUID uuid) {
        // Creates and stores an empty map on first access, so callers never get null, and changes
        // to the returned map change the cache itself.
        return playerHomes.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
    }

    public PlayerHome getHome(UUID uuid, String name) {
        // A null or empty name means the configured default home name, which is home unless set.
        if (name == null || name.isEmpty()) {
            name = plugin.getConfigManager().getHomes().getString("settings.default-home-name", "home");
        }
        return getHomes(uuid).get(name.toLowerCase());
    }

    public boolean setHome(Player player, String name) {
        if (!plugin.getConfigManager().isModuleEnabled("homes")) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>The <yellow><bold>HOMES</bold></yellow> module is currently <red><bold>DISABLED</bold></red> in <white>homes.yml</white>!", null);
            SoundUtils.playError(player);
            return false;
        }
        if (name == null || name.isEmpty()) {
            name = plugin.getConfigManager().getHomes().getString("settings.default-home-name", "home");
        }
        // Lower-casing before validation makes names case-insensitive, so Base and base are the
        // same home.
        String cleanName = name.toLowerCase().trim();

        // Names may use letters, digits, underscore and hyphen, up to 16 characters; a name with
        // inner spaces fails the pattern.
        if (!cleanName.matches("^[a-zA-Z0-9_-]+$") || cleanName.length() > 16) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Home name must be alphanumeric and under 16 characters!", null);
            SoundUtils.playError(player);
            return false;
        }

        Map<String, PlayerHome> homes = getHomes(player.getUniqueId());
        int limit = getMaxHomes(player);

        // Replacing an existing name is allowed even at the limit. With a limit of 3 and homes a,
        // b and c, setting b again moves it, while setting d is refused.
        if (!homes.containsKey(cleanName) && homes.size() >= limit) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>You have reached your maximum home limit of <yellow>" + limit + "</yellow>! Upgrade your rank to set more personal waypoints.", null);
            SoundUtils.playError(player);
            return false;
        }

        // Each set creates a new home with a fresh id and a clone of the current location, so the
        // player's later movement cannot shift the stored point.
        PlayerHome home = new PlayerHome(UUID.randomUUID(), player.getUniqueId(), cleanName, player.getLocation().clone());
        homes.put(cleanName, home);

        plugin.getDatabaseManager().getPlayerHomeDao().saveHomeAsync(home);
        MessageUtils.send(player, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✔</gradient> <gray>Personal home <yellow>" + cleanName + "</yellow> set at your current location!", null);
        SoundUtils.playSuccess(player);
        return true;
    }

    public boolean delHome(Player player, String name) {
        if (name == null || name.isEmpty()) {
            name = plugin.getConfigManager().getHomes().getString("settings.default-home-name", "home");
        }
        String cleanName = name.toLowerCase().trim();

        Map<String, PlayerHome> homes = getHomes(player.getUniqueId());
        // The database delete runs only when the name was in the cache, so a home not yet loaded
        // reports as missing.
        if (homes.remove(cleanName) != null) {
            plugin.getDatabaseManager().getPlayerHomeDao().deleteHomeAsync(player.getUniqueId(), cleanName);
            MessageUtils.send(player, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✔</gradient> <gray>Personal home <yellow>" + cleanName + "</yellow> has been deleted.", null);
            SoundUtils.playClick(player);
            return true;
        } else {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>You do not have a home named <yellow>" + cleanName + "</yellow>.", null);
            SoundUtils.playError(player);
            return false;
        }
    }

    public void startTeleport(Player player, String name) {
        if (!plugin.getConfigManager().isModuleEnabled("homes")) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>The <yellow><bold>HOMES</bold></yellow> module is currently <red><bold>DISABLED</bold></red> in <white>homes.yml</white>!", null);
            SoundUtils.playError(player);
            return;
        }
        PlayerHome home = getHome(player.getUniqueId(), name);
        // A home whose world is not loaded counts as missing. The message tells having no homes at
        // all apart from a wrong name.
        if (home == null || home.getLocation() == null || home.getLocation().getWorld() == null) {
            if (getHomes(player.getUniqueId()).isEmpty()) {
                MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>You have not set any personal homes yet (`/sethome`)!", null);
            } else {
                MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Home <yellow>" + (name != null ? name : "home") + "</yellow> not found. Type <white>/homes</white> to view all your waypoints.", null);
            }
            SoundUtils.playError(player);
            return;
        }

        int countdown = plugin.getConfigManager().getHomes().getInt("settings.countdown-seconds", 3);
        if (player.hasPermission("calvilio.bypass.cooldown") || player.hasPermission("calvilio.*")) {
            countdown = 0;
        }

        MessageUtils.send(player, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✔</gradient> <gray>Teleporting to home <yellow>" + home.getName() + "</yellow>...", null);

        if (countdown <= 0) {
            executeTeleport(player, home.getLocation());
        } else {
            startCountdown(player, home, countdown);
        }
    }

    private void startCountdown(Player player, PlayerHome home, int initialSeconds) {
        Location initialLoc = player.getLocation().clone();
        // The runnable reschedules itself and keeps the remaining seconds and start location in
        // its own state. Returning without rescheduling ends the chain, which is how going offline
        // or moving cancels it.
        com.calvilio.utilities.SchedulerUtils.runEntitySync(player, new Runnable() {
            int remaining = initialSeconds;

            @Override
            public void run() {
                if (!player.isOnline()) {
                    return;
                }

                // The player must stay in the same world and within a squared distance of 1.5
                // (about 1.22 blocks) of the start. The world check comes first and
                // short-circuits, because distanceSquared throws for locations in different
                // worlds.
                if (initialLoc.getWorld() != player.getWorld() || initialLoc.distanceSquared(player.getLocation()) > 1.5) {
                    MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Teleportation to home cancelled because you moved!", null);
                    player.sendActionBar(MessageUtils.parse("<red><bold>TELEPORT CANCELLED</bold></red>"));
                    SoundUtils.playError(player);
                    return;
                }

                // With a countdown of 3, the runs show 3, 2 and 1 about a second apart, and the
                // fourth run teleports.
                if (remaining <= 0) {
                    player.sendActionBar(MessageUtils.parse("<gradient:#00FFAA:#0088FF><bold>TELEPORT COMPLETE</bold></gradient>"));
                    executeTeleport(player, home.getLocation());
                } else {
                    Component actionComp = MessageUtils.parse("<gradient:#00FFAA:#0088FF><bold>PERSONAL HOME</bold></gradient> <dark_gray>»</dark_gray> <gray>Teleporting to <yellow>" + home.getName() + "</yellow> in <green><bold>" + remaining + "s</bold></green>...");
                    player.sendActionBar(actionComp);
                    ParticleUtils.spawnTeleportStart(player);
                    SoundUtils.playTeleportStart(player);

                    remaining--;
                    // Each next tick is scheduled 20 ticks (about one second) later and runs back
                    // on the player's own scheduler, where player methods are safe to call.
                    com.calvilio.utilities.SchedulerUtils.runAsyncDelayed(() -> com.calvilio.utilities.SchedulerUtils.runEntitySync(player, this), 20L);
                }
            }
        });
    }

    private void executeTeleport(Player player, Location loc) {
        // Effects play only when the asynchronous teleport reports success.
        player.teleportAsync(loc).thenAccept(success -> {
            if (success) {
                ParticleUtils.spawnTeleportComplete(player);
                SoundUtils.playSuccess(player);
            }
        });
    }
}
