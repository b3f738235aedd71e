// Stand-in for Paper's org.bukkit.inventory.Inventory: numbered slots of item stacks, with their holder and title.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

/**
 * getContents hands out the stacks themselves, so editing one edits the slot, as with Paper's
 * mirrored stacks.
 */
public class Inventory {

    /**
     * Paper's Inventory is an interface, but here it is a concrete class backed by a plain slot
     * array.
     */
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    /**
     * Paper's Inventory has no title getter, because there the title belongs to the view.
     */
    public Component getTitle() { return title; }
    public int getSize() { return slots.length; }

    public synchronized ItemStack getItem(int slot) {
        return slots[slot];
    }

    public synchronized void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public synchronized void clear() {
        java.util.Arrays.fill(slots, null);
    }

    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    /** Fills similar stacks first, then empty slots; what did not fit comes back by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // Null entries are skipped here, unlike Bukkit, which rejects a null item with
            // IllegalArgumentException.
            if (item == null || item.getType().isAir()) continue;
            int left = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int s = 0; s < slots.length && left > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(item) && slots[s].getAmount() < max) {
                    int moved = Math.min(left, max - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + moved);
                    left -= moved;
                }
            }
            for (int s = 0; s < slots.length && left > 0; s++) {
                if (slots[s] == null) {
                    ItemStack stack = item.clone();
                    stack.setAmount(Math.min(left, max));
                    slots[s] = stack;
                    left -= stack.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Takes away as many similar items as each argument holds; what was missing comes back by argument index. */
    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> missing = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) continue;
            int left = item.getAmount();
            for (int s = 0; s < slots.length && left > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(item)) {
                    int taken = Math.min(left, slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() - taken);
                    if (slots[s].getAmount() <= 0) slots[s] = null;
                    left -= taken;
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                missing.put(i, rest);
            }
        }
        return missing;
    }
}
