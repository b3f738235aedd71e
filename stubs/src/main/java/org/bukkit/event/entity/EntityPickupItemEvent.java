// Stand-in for Paper's org.bukkit.event.entity.EntityPickupItemEvent: an entity is about to pick up a dropped item.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EntityPickupItemEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entity;
    /**
     * This stub has no getRemaining, so it reports no count of items left on the ground.
     */
    private final Item item;
    private boolean cancelled;

    public EntityPickupItemEvent(Entity entity, Item item) {
        this.entity = entity;
        this.item = item;
    }

    public Entity getEntity() { return entity; }
    public Item getItem() { return item; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
