// Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent: a player died (the killer, if any, is Player.getKiller()).
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerDeathEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * This stub carries only the player, with none of Paper's drops, death message or
     * keep-inventory settings.
     */
    private final Player player;

    public PlayerDeathEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() { return player; }
    public Player getPlayer() { return player; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
