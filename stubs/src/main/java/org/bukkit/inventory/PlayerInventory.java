// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: a player's 36 slots (slot 0 is the main hand) and an always empty off hand.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {

    public PlayerInventory(InventoryHolder holder) {
        // Bukkit's player inventory has 41 slots, adding four armor slots and the off hand.
        super(holder, 36, null);
    }

    /** An empty hand holds air, as in Bukkit. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    public ItemStack getItemInOffHand() {
        return new ItemStack(Material.AIR);
    }
}
