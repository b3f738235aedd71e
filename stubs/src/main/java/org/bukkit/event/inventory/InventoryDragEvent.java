// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent: items spread over several slots of an open view.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    /**
     * This stub carries only the view, with none of Paper's dragged slots, new items, cursor or
     * clicker.
     */
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
