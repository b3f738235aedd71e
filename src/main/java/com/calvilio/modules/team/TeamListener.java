package com.calvilio.modules.team;

import com.calvilio.CalviLioPlugin;
import com.calvilio.modules.message.MessageManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Team chat mode and friendly fire. Both read TeamManager's state only; toggling them is done by
 * /team chat and /team pvp.
 */
public class TeamListener implements Listener {

    private final CalviLioPlugin plugin;

    public TeamListener(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOW runs after ChatPromptManager's LOWEST handler, and ignoreCancelled skips a line that a
     * pending prompt has already taken, so an answer to a prompt never leaks into team chat.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTeamChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // This check comes first, so players who are not in team chat mode cost no team lookup.
        if (!plugin.getTeamManager().isTeamChatActive(player.getUniqueId())) {
            return;
        }
        // The mode is cleared on leave, kick and disband, but a disband can land between the two
        // lookups; the line then goes to public chat as usual.
        Team team = plugin.getTeamManager().getPlayerTeam(player.getUniqueId());
        if (team == null) {
            return;
        }

        // Keep the line out of public chat entirely
        event.setCancelled(true);

        // Plain text drops any formatting the client sent, and the escape keeps typed tags
        // literal, as in private messages.
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        // This runs on the async chat thread. Only messages are sent and the member map is
        // concurrent, so no hop to the main thread is needed.
        plugin.getTeamManager().broadcastToTeam(team, "<gradient:#FFD700:#FF8C00><bold>TEAM</bold></gradient> <yellow>" + player.getName() + "</yellow> <dark_gray>»</dark_gray> <white>" + MessageManager.escapeTags(text), null, null);
    }

    /**
     * Only direct hits from one player on another are checked. HIGH with ignoreCancelled leaves
     * hits that are already refused alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFriendlyFire(EntityDamageByEntityEvent event) {
        // Arrows, pets and explosions reach this handler with a damager that is not a Player, so
        // they return here and are never checked.
        if (!(event.getEntity() instanceof Player) || !(event.getDamager() instanceof Player)) {
            return;
        }
        Player victim = (Player) event.getEntity();
        Player attacker = (Player) event.getDamager();

        // The attacker's team decides. A victim who is in that same team is protected, and an
        // attacker with no team can always hit.
        Team team = plugin.getTeamManager().getPlayerTeam(attacker.getUniqueId());
        if (team == null || !team.isMember(victim.getUniqueId())) {
            return;
        }
        // Friendly fire is per team, toggled with /team pvp.
        if (!team.isFriendlyFire()) {
            // The whole hit is cancelled, and handlers running later with ignoreCancelled never
            // see it.
            event.setCancelled(true);
        }
    }
}
