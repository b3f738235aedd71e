package com.calvilio.gui;

import com.calvilio.CalviLioPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/**
 * Routes inventory events of the plugin's menus, recognised by their GuiHolder, to the BaseGui
 * behind them.
 */
public class GuiManager implements Listener {

    public GuiManager(CalviLioPlugin plugin) {
    }

    /**
     * Cancelled clicks are handled too, so a menu keeps working when another plugin cancelled the
     * click first.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = false)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        // The top inventory is checked, so clicks in the player's own inventory while a menu is
        // open land here too.
        if (!(top.getHolder() instanceof GuiHolder holder)) return;
        BaseGui gui = holder.getGui();

        // Cancelled for any slot, the player's own inventory included, since a shift-click there
        // would move an item into the menu.
        if (gui.cancelAllClicks) {
            event.setCancelled(true);
        }

        // Raw slots below the top inventory's size belong to the menu; higher ones are the
        // player's inventory, and -999 is outside the window.
        int rawSlot = event.getRawSlot();
        if (rawSlot >= 0 && rawSlot < top.getSize()) {
            // Actions run even when cancelAllClicks is off. Each action then decides whether items
            // may move.
            gui.handleClick(event);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = false)
    public void onDrag(InventoryDragEvent event) {
        // The whole drag is refused, even one spread only over the player's own inventory.
        if (event.getView().getTopInventory().getHolder() instanceof GuiHolder holder && holder.getGui().cancelAllClicks) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = false)
    public void onClose(InventoryCloseEvent event) {
        // getInventory is the top inventory, the menu itself.
        if (event.getInventory().getHolder() instanceof GuiHolder holder) {
            holder.getGui().onClose(event);
        }
    }
}
