package com.calvilio.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Fluent builder for GUI items. Names and lore are MiniMessage with {@code <key>} placeholders,
 * as in MessageUtils.
 */
public final class ItemBuilder {

    private final ItemStack item;
    /**
     * Null for AIR, which has no meta; every setter then does nothing, so a failed item decode
     * still builds.
     */
    private final ItemMeta meta;

    private ItemBuilder(ItemStack item) {
        this.item = item;
        // getItemMeta hands back a copy, so none of the setters touch the stack until build()
        // writes the meta back.
        this.meta = item.getItemMeta();
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(new ItemStack(material));
    }

    /**
     * Builds on the given stack itself; callers pass a clone when the original must stay as it
     * is.
     */
    public static ItemBuilder of(ItemStack item) {
        return new ItemBuilder(item);
    }

    public ItemBuilder name(String name) {
        return name(name, null);
    }

    public ItemBuilder name(String name, Map<String, String> placeholders) {
        if (meta != null) {
            meta.displayName(itemText(name, placeholders));
        }
        return this;
    }

    public ItemBuilder lore(List<String> lines) {
        return lore(lines, null);
    }

    /**
     * Replaces any lore the item had, so a listed item shows only the auction lines.
     */
    public ItemBuilder lore(List<String> lines, Map<String, String> placeholders) {
        if (meta != null) {
            List<Component> lore = new ArrayList<>();
            // lines must not be null. An empty list leaves the item with no lore at all.
            for (String line : lines) {
                lore.add(itemText(line, placeholders));
            }
            meta.lore(lore);
        }
        return this;
    }

    /**
     * Glow is the enchantment glint, without adding an enchantment; false leaves the item's own
     * look.
     */
    public ItemBuilder glow(boolean glow) {
        if (meta != null) {
            // null removes the override, so an item with real enchantments still glows through its
            // own glint.
            meta.setEnchantmentGlintOverride(glow ? Boolean.TRUE : null);
        }
        return this;
    }

    public ItemBuilder skullOwner(Player player) {
        return applySkullOwner(player);
    }

    /**
     * Works for members who are offline too; the head shows the skin once the server knows it.
     */
    public ItemBuilder skullOwner(UUID uuid) {
        return applySkullOwner(Bukkit.getOfflinePlayer(uuid));
    }

    private ItemBuilder applySkullOwner(OfflinePlayer owner) {
        // Only a PLAYER_HEAD has skull meta; on any other material this does nothing.
        if (meta instanceof SkullMeta skullMeta) {
            skullMeta.setOwningPlayer(owner);
        }
        return this;
    }

    /**
     * This writes onto the same stack every time. The stack passed to of(ItemStack) is the one
     * that changes, and calling build twice returns the same instance.
     */
    public ItemStack build() {
        if (meta != null) {
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Item names and lore render italic unless told otherwise; a tag in the text can still turn
     * italic on.
     */
    private static Component itemText(String text, Map<String, String> placeholders) {
        // The same placeholder-then-parse order as MessageUtils.parse applies, so placeholder
        // values may carry markup.
        return MessageUtils.parse(text, placeholders).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
