/*
 * Holds one auction listing: the seller, its price, its expiry instant, its category and the item
 * itself stored as a Base64 string. create builds a new ACTIVE listing from a live ItemStack by
 * encoding it as a one-element array and picking a category from its material, and getItemStack
 * decodes that string back on each call. Price and status are the only mutable fields, and the
 * expiry checks compare the stored instant with the current clock.
 */
package com.calvilio.modules.auction;

import com.calvilio.storage.dao.EnderChestDao;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class AuctionItem {

    private final UUID id;
    private final UUID sellerUuid;
    private final String sellerName;
    private double price;
    private final long expiryTime; // Unix ms timestamp
    private final String category; // e.g., "WEAPONS", "ARMOR", "TOOLS", "BLOCKS", "MISC"
    private final String itemData; // Base64 representation of the ItemStack
    private String status; // "ACTIVE", "SOLD", "EXPIRED"

    public AuctionItem(UUID id, UUID sellerUuid, String sellerName, double price, long expiryTime, String category, String itemData, String status) {
        this.id = id;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.price = price;
        this.expiryTime = expiryTime;
        this.category = category;
        this.itemData = itemData;
        this.status = status;
    }

    /**
     * expiryMillis is a duration, not an instant, and is added to the current time: 48 hours
     * passed as 172,800,000 ms gives an expiry two days from now. Each call draws a fresh random
     * id.
     */
    public static AuctionItem create(UUID sellerUuid, String sellerName, double price, long expiryMillis, ItemStack item) {
        String base64 = EnderChestDao.itemStackArrayToBase64(new ItemStack[]{item});
        String category = determineCategory(item.getType());
        return new AuctionItem(
                UUID.randomUUID(),
                sellerUuid,
                sellerName,
                price,
                System.currentTimeMillis() + expiryMillis,
                category,
                base64,
                "ACTIVE"
        );
    }

    /**
     * Checks run in order and the first match wins. DIAMOND_AXE ends with "_AXE" and becomes
     * WEAPONS, while DIAMOND_PICKAXE does not end with "_AXE" and falls through to TOOLS. Anything
     * unmatched that is a block, such as STONE, becomes BLOCKS, and everything else, such as
     * DIAMOND, is MISC.
     */
    public static String determineCategory(Material material) {
        String name = material.name();
        if (name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("BOW") || name.equals("TRIDENT")
                || name.equals("CROSSBOW") || name.equals("MACE")) {
            return "WEAPONS";
        }
        if (name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")
                || name.equals("SHIELD") || name.equals("ELYTRA")) {
            return "ARMOR";
        }
        if (name.endsWith("_PICKAXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE") || name.equals("FISHING_ROD")
                || name.equals("SHEARS") || name.equals("FLINT_AND_STEEL")) {
            return "TOOLS";
        }
        if (material.isBlock()) {
            return "BLOCKS";
        }
        return "MISC";
    }

    /**
     * Decodes the stored string on every call, asking for one slot. If the result is null, empty
     * or has a null first slot, an AIR stack is returned instead of null.
     */
    public ItemStack getItemStack() {
        ItemStack[] items = EnderChestDao.itemStackArrayFromBase64(this.itemData, 1);
        if (items != null && items.length > 0 && items[0] != null) {
            return items[0];
        }
        return new ItemStack(Material.AIR);
    }

    public UUID getId() {
        return id;
    }

    public UUID getSellerUuid() {
        return sellerUuid;
    }

    public String getSellerName() {
        return sellerName;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public String getCategory() {
        return category;
    }

    public String getItemData() {
        return itemData;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Uses >=, so a listing counts as expired at the exact millisecond of its expiry.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= expiryTime;
    }

    /**
     * Clamped at zero: with expiry at 1,000 and now at 1,500, the raw difference of -500 becomes
     * 0.
     */
    public long getRemainingMillis() {
        return Math.max(0L, expiryTime - System.currentTimeMillis());
    }
}
