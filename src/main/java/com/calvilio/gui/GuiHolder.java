package com.calvilio.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as one of the plugin's menus and leads back to the menu object, which is how
 * GuiManager and the shutdown and live-refresh code recognise them.
 */
public class GuiHolder implements InventoryHolder {

    private final BaseGui gui;

    public GuiHolder(BaseGui gui) {
        this.gui = gui;
    }

    public BaseGui getGui() {
        return gui;
    }

    @Override
    public Inventory getInventory() {
        // Read on every call, since the holder exists before the inventory field is assigned.
        return gui.inventory;
    }
}
