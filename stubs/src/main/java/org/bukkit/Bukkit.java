// Stand-in for Paper's org.bukkit.Bukkit: static access to the running stand-in server (standin.Server).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Server;
import standin.Threads;

/**
 * Every static call forwards to the Server given to setServer, so each one throws
 * NullPointerException until setServer has run.
 */
public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    /**
     * Replaces any earlier server, whereas Bukkit's setServer throws once a server is already set.
     */
    public static void setServer(Server running) { server = running; }
    public static Threads getThreads() { return server.getThreads(); }
    public static boolean isPrimaryThread() { return server.getThreads().isMainThread(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static RegionScheduler getRegionScheduler() { return server.getRegionScheduler(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }

    /** Case is ignored, as in Bukkit. */
    public static Player getPlayerExact(String name) {
        for (Player p : server.getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public static Player getPlayer(UUID uuid) {
        Player p = server.getKnownPlayer(uuid);
        return p != null && p.isOnline() ? p : null;
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) { return server.getOfflinePlayer(uuid); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 between 9 and 54, not " + size);
        }
        return new Inventory(holder, size, title);
    }
}
