// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent: a click on a raw slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Raw slots number the top inventory first, then the player's own inventory. */
public class InventoryClickEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public int getRawSlot() { return rawSlot; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }

    public Inventory getClickedInventory() {
        int top = view.getTopInventory().getSize();
        if (rawSlot < 0) return null;
        if (rawSlot < top) return view.getTopInventory();
        return rawSlot < top + view.getBottomInventory().getSize() ? view.getBottomInventory() : null;
    }

    public int getSlot() {
        int top = view.getTopInventory().getSize();
        // This stub only subtracts the top size, unlike Bukkit, which remaps the player's raw
        // slots so that the hotbar comes out as slots 0 to 8.
        return rawSlot < top ? rawSlot : rawSlot - top;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
