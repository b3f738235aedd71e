// Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent: a chat line, fired off the main thread; broadcast unless cancelled.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A cancellable asynchronous chat event with a player and a fixed message; Paper's event also has
 * viewers, a renderer and a message setter.
 */
public class AsyncChatEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Component message) {
        super(true);
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public Component message() { return message; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
