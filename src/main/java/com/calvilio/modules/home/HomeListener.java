package com.calvilio.modules.home;

import com.calvilio.CalviLioPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps a player's homes in memory only while they are online. Players already online at enable
 * are loaded by CalviLioPlugin instead, since they fire no join event.
 */
public class HomeListener implements Listener {

    private final CalviLioPlugin plugin;

    public HomeListener(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST starts the asynchronous load as early as possible; homes stay empty until it lands.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        // Runs again for every join, so a rejoining player is loaded fresh.
        plugin.getHomeManager().loadPlayer(event.getPlayer());
    }

    /**
     * Every change is already written when it is made, so leaving only drops the cached map.
     * MONITOR lets other quit handlers still read the homes.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Runs even for a player whose load had not finished yet.
        plugin.getHomeManager().unloadPlayer(event.getPlayer());
    }
}
