/*
 * Lets listeners inspect and veto a teleport request between two players. It records the sender,
 * the target and which of the two request kinds was sent. The cancel flag starts false and only
 * matters if the code firing the event checks isCancelled once listeners have run.
 */
package com.calvilio.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a player sends a teleport request to another player.
 */
public class TpaRequestEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player sender;
    private final Player target;
    /**
     * Only records the request kind; the event attaches no behaviour to it.
     */
    private final boolean isTpaHere;
    private boolean cancelled = false;

    public TpaRequestEvent(Player sender, Player target, boolean isTpaHere) {
        this.sender = sender;
        this.target = target;
        this.isTpaHere = isTpaHere;
    }

    public Player getSender() { return sender; }
    public Player getTarget() { return target; }
    public boolean isTpaHere() { return isTpaHere; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

}
