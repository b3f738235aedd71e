/*
 * Reports one cleaner sweep to listeners as read-only counts of removed ground items and entities,
 * plus whether a command started it. Nothing can be cancelled, because the removal has already
 * happened when the event is built.
 */
package com.calvilio.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when Lag Cleaner sweeps clear ground items/entities.
 */
public class CleanerTriggerEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final int itemsRemoved;
    private final int entitiesRemoved;
    private final boolean manual;

    /**
     * The implicit no-argument Event constructor makes this event synchronous, like the auction
     * sale event.
     */
    public CleanerTriggerEvent(int itemsRemoved, int entitiesRemoved, boolean manual) {
        this.itemsRemoved = itemsRemoved;
        this.entitiesRemoved = entitiesRemoved;
        this.manual = manual;
    }

    public int getItemsRemoved() {
        return itemsRemoved;
    }

    public int getEntitiesRemoved() {
        return entitiesRemoved;
    }

    /**
     * True for a sweep started by hand, such as by a command; false for an automatic one.
     */
    public boolean isManual() {
        return manual;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

}
