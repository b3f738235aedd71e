// Stand-in for Paper's org.bukkit.entity.Item: a dropped item stack lying in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {

    private final ItemStack itemStack;

    public Item(Location location, ItemStack itemStack) {
        super(UUID.randomUUID(), location);
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    @Override
    public String toString() {
        return "Item #" + getEntityId() + " (" + itemStack.getType() + " x" + itemStack.getAmount() + ")";
    }
}
