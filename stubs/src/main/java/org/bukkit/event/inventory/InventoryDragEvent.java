// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent: items spread over several raw slots of an open view.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    private final Set<Integer> rawSlots;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        this.view = view;
        this.rawSlots = rawSlots;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public Set<Integer> getRawSlots() { return rawSlots; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
