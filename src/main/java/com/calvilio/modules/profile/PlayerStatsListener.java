package com.calvilio.modules.profile;

import com.calvilio.CalviLioPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Owns the settings lifecycle of a session (load on join, playtime and save on quit) and counts
 * kills and deaths.
 */
public class PlayerStatsListener implements Listener {

    private final CalviLioPlugin plugin;

    public PlayerStatsListener(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST starts the asynchronous load as early as possible. The load also stamps last-seen
     * with the join time, which is where the session's playtime is counted from.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        plugin.getSettingsManager().loadPlayer(event.getPlayer());
    }

    /**
     * Folds the session into the stored playtime before the save, because savePlayer moves
     * last-seen to now and the session would otherwise be lost. MONITOR lets other quit handlers
     * still read the cached settings, which the save drops.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Must stay before the save. After savePlayer the last-seen stamp is the quit time, so the
        // session would count as zero.
        plugin.getProfileManager().addSessionToPlaytime(player);
        plugin.getSettingsManager().savePlayer(player, true);
    }

    /**
     * Deaths without a player killer (falls, mobs, lava) still count as deaths, but credit no
     * kill. MONITOR records only deaths that actually happened.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // Every death counts, whoever or whatever caused it.
        plugin.getProfileManager().addDeath(victim.getUniqueId());

        // getKiller is the last player who damaged the victim shortly before death, so a mob or
        // fall finishing a player-damaged victim can still credit that player.
        Player killer = victim.getKiller();
        if (killer != null) {
            plugin.getProfileManager().addKill(killer.getUniqueId());
        }
    }
}
