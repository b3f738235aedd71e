// Stand-in for Paper's org.bukkit.entity.HumanEntity: an entity with an inventory, an open view, a cursor and item cooldowns.
package org.bukkit.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Paper's HumanEntity is an interface, but here it is a concrete class that holds the inventory,
 * view, cursor and cooldowns itself.
 */
public class HumanEntity extends Entity implements InventoryHolder {

    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Map<Material, Integer> cooldowns = new ConcurrentHashMap<>();
    private volatile InventoryView openView;
    private ItemStack itemOnCursor;

    public HumanEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** With no window open this is the player's own crafting view, as in Bukkit. */
    public InventoryView getOpenInventory() {
        InventoryView view = openView;
        return view != null ? view : new InventoryView(new Inventory(null, 5, null), inventory, this);
    }

    /** True while a window other than the player's own inventory is open. */
    public boolean hasWindowOpen() {
        return openView != null;
    }

    public InventoryView openInventory(Inventory top) {
        if (openView != null) closeInventory();
        InventoryView view = new InventoryView(top, inventory, this);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        return view;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        openView = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (itemOnCursor != null) {
            inventory.addItem(itemOnCursor);
            itemOnCursor = null;
        }
    }

    public ItemStack getItemOnCursor() { return itemOnCursor; }
    public void setItemOnCursor(ItemStack item) { this.itemOnCursor = item; }

    public void setCooldown(Material material, int ticks) {
        if (ticks <= 0) cooldowns.remove(material);
        else cooldowns.put(material, ticks);
    }

    /**
     * Stored cooldowns never count down here, unlike Paper, where a cooldown shrinks each server
     * tick until it runs out.
     */
    public int getCooldown(Material material) {
        return cooldowns.getOrDefault(material, 0);
    }
}
