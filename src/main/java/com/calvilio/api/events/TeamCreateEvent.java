/*
 * Lets listeners see and veto a new team, given the creating player and the team name. The cancel
 * flag starts false and can be flipped by any listener; it only stops the creation if the code
 * firing the event reads isCancelled afterward.
 */
package com.calvilio.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a player successfully creates a new team.
 */
public class TeamCreateEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player creator;
    private final String teamName;
    /**
     * Later listeners see and may overwrite a value set by earlier ones; the last write wins.
     */
    private boolean cancelled = false;

    public TeamCreateEvent(Player creator, String teamName) {
        this.creator = creator;
        this.teamName = teamName;
    }

    public Player getCreator() { return creator; }
    public String getTeamName() { return teamName; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

}
