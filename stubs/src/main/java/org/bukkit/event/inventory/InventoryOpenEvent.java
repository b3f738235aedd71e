// Stand-in for Paper's org.bukkit.event.inventory.InventoryOpenEvent: a player is about to open a view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryOpenEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    private boolean cancelled;

    public InventoryOpenEvent(InventoryView view) {
        this.view = view;
    }

    public HumanEntity getPlayer() { return view.getPlayer(); }
    public Inventory getInventory() { return view.getTopInventory(); }
    public InventoryView getView() { return view; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
