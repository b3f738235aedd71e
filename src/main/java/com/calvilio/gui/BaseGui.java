package com.calvilio.gui;

import com.calvilio.utilities.ItemBuilder;
import com.calvilio.utilities.MessageUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Base of every menu: one inventory owned by a GuiHolder, plus a click action per slot that
 * GuiManager runs. Subclasses draw their content in initialize, which open calls.
 */
public abstract class BaseGui {

    /**
     * Created once, so redraws write into the inventory the player already has open, and the
     * window updates in place.
     */
    protected final Inventory inventory;
    /**
     * On by default so no item can be taken out of a menu; the ender chest turns it off to let
     * items move.
     */
    protected boolean cancelAllClicks = true;

    /**
     * Keyed by raw slot, which for the menu's own inventory is the same as the slot index.
     */
    private final Map<Integer, Consumer<InventoryClickEvent>> actions = new HashMap<>();

    /**
     * The title is MiniMessage. Nothing is drawn here: subclass fields are only set after this
     * constructor returns, so drawing waits for open.
     */
    public BaseGui(String title, int rows) {
        // Bukkit accepts only multiples of 9 up to 54, so rows must be 1 to 6. For example, 3 rows
        // give 27 slots.
        this.inventory = Bukkit.createInventory(new GuiHolder(this), rows * 9, MessageUtils.parse(title));
    }

    /**
     * Draws the menu for the player. Subclasses also call it again to redraw after a change.
     */
    public abstract void initialize(Player player);

    public void open(Player player) {
        // Drawing comes first, so the window never shows empty or stale content.
        initialize(player);
        player.openInventory(inventory);
    }

    /**
     * Places an item without an action, removing any action the slot had from an earlier draw.
     */
    protected void setItem(int slot, ItemStack item) {
        setItem(slot, item, null);
    }

    /**
     * Overwrites both the slot's item and its action. A slot outside the inventory (a configured
     * button on a row the menu lacks) is ignored.
     */
    protected void setItem(int slot, ItemStack item, Consumer<InventoryClickEvent> action) {
        if (slot < 0 || slot >= inventory.getSize()) return;
        inventory.setItem(slot, item);
        if (action != null) {
            actions.put(slot, action);
        } else {
            actions.remove(slot);
        }
    }

    /**
     * Frames the menu: the first and last rows plus the left and right columns.
     */
    protected void drawBorder(Material material) {
        ItemStack pane = filler(material);
        int size = inventory.getSize();
        // For example, 54 slots give 45 here.
        int lastRowStart = size - 9;
        for (int slot = 0; slot < size; slot++) {
            int column = slot % 9;
            // In a 27-slot menu this frames slots 0-8, 18-26, 9 and 17, leaving 10-16 free.
            if (slot < 9 || slot >= lastRowStart || column == 0 || column == 8) {
                // Each slot gets its own clone, so changing one stack never changes the others.
                setItem(slot, pane.clone());
            }
        }
    }

    /**
     * Fills only the slots still empty. Going through setItem also drops stale actions, so after
     * a redraw a filler never runs the action of the button that used to sit there.
     */
    protected void fillEmptySlots(Material material) {
        ItemStack pane = filler(material);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack current = inventory.getItem(slot);
            // isAir also covers cave and void air, not only AIR.
            if (current == null || current.getType().isAir()) {
                setItem(slot, pane.clone());
            }
        }
    }

    /**
     * Called by GuiManager when the menu is closed; menus that keep what was put in them override
     * it.
     */
    public void onClose(InventoryCloseEvent event) {
    }

    /**
     * Runs the action of the clicked slot, if any. GuiManager only passes clicks in this menu's
     * own slots.
     */
    void handleClick(InventoryClickEvent event) {
        Consumer<InventoryClickEvent> action = actions.get(event.getRawSlot());
        if (action != null) {
            action.accept(event);
        }
    }

    /**
     * A blank name keeps the material's name from showing on border and filler panes.
     */
    private static ItemStack filler(Material material) {
        return ItemBuilder.of(material).name(" ").build();
    }
}
