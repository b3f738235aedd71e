/*
 * Keeps one worth line at the end of an item's lore, or removes it when the worth module is off or
 * the item has no positive price. The price is the unit sell price from ShopManager times the
 * stack amount. Both methods find old worth lines the same way: each lore component is serialized
 * to plain text, and a line is dropped if it contains the configured identifier or either fixed
 * marker. The boolean result reports whether item meta was written back, which callers use to
 * decide whether to resend the inventory.
 */
package com.calvilio.modules.worth;

import com.calvilio.CalviLioPlugin;
import com.calvilio.utilities.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemWorthUtils {

    private final CalviLioPlugin plugin;

    public ItemWorthUtils(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean updateWorthLore(Player player, ItemStack item) {
        if (item == null || item.getType().isAir() || item.getItemMeta() == null) {
            return false;
        }

        if (!plugin.getConfigManager().isModuleEnabled("worth")) {
            // With the module off, lines added earlier are stripped rather than left showing a
            // stale price.
            return stripWorthLore(item);
        }

        double unitPrice = plugin.getShopManager().getUnitSellPrice(player, item);
        if (unitPrice <= 0) {
            // No worth for this item - ensure old worth lore is cleanly stripped
            return stripWorthLore(item);
        }

        ItemMeta meta = item.getItemMeta();
        // Works on a fresh list so that removeIf and add never act on the list the meta handed
        // back.
        List<Component> currentLore = (meta.hasLore() && meta.lore() != null) ? new ArrayList<>(meta.lore()) : new ArrayList<>();

        // Filter and cleanup existing Worth lines to avoid duplicates
        String identifier = plugin.getConfigManager().getWorth().getString("settings.lore-identifier", "Worth");
        // Matching is a substring test on plain text, so any lore line containing the identifier
        // is removed, not only lines written here. This also keeps the item to a single worth line
        // across repeated calls.
        currentLore.removeIf(comp -> {
            String plain = PlainTextComponentSerializer.plainText().serialize(comp);
            return plain.contains(identifier) || plain.contains("Worth »") || plain.contains("Worth -");
        });

        int amount = item.getAmount();
        // Example: a unit price of 2.5 with 64 items gives 160.0, which "%,.2f" formats as 160.00.
        double totalPrice = unitPrice * amount;

        Map<String, String> ph = new HashMap<>();
        // worth and total_worth carry the same number; the single format uses <worth>, while the
        // stack format uses <total_worth> and <unit_worth>.
        ph.put("worth", String.format("%,.2f", totalPrice));
        ph.put("total_worth", String.format("%,.2f", totalPrice));
        ph.put("unit_worth", String.format("%,.2f", unitPrice));

        String formatStr;
        // An amount above 1 picks the stack format, which also shows the per-unit price.
        if (amount > 1) {
            formatStr = plugin.getConfigManager().getWorth().getString("settings.stack-lore-format", 
                    "<gradient:#00FF7F:#00FA9A><bold>Worth</bold></gradient> <dark_gray>»</dark_gray> <green>$<total_worth></green> <dark_gray>(<gray>$<unit_worth> each</gray>)</dark_gray>");
        } else {
            formatStr = plugin.getConfigManager().getWorth().getString("settings.single-lore-format",
                    "<gradient:#00FF7F:#00FA9A><bold>Worth</bold></gradient> <dark_gray>»</dark_gray> <green>$<worth></green>");
        }

        currentLore.add(MessageUtils.parse(formatStr, ph));
        meta.lore(currentLore);
        // getItemMeta returns a copy, so the edited meta only takes effect once it is set back on
        // the item.
        item.setItemMeta(meta);
        // Returns true whenever the price is positive, even if the rebuilt lore matches what was
        // already there.
        return true;
    }

    public boolean stripWorthLore(ItemStack item) {
        if (item == null || item.getType().isAir() || item.getItemMeta() == null) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        // An item with no lore has nothing to strip, so no meta is written.
        if (!meta.hasLore() || meta.lore() == null) {
            return false;
        }

        List<Component> currentLore = new ArrayList<>(meta.lore());
        String identifier = plugin.getConfigManager().getWorth().getString("settings.lore-identifier", "Worth");
        boolean removed = currentLore.removeIf(comp -> {
            String plain = PlainTextComponentSerializer.plainText().serialize(comp);
            return plain.contains(identifier) || plain.contains("Worth »") || plain.contains("Worth -");
        });

        if (removed) {
            // An emptied list is set as null, which clears the lore entirely instead of leaving an
            // empty one.
            meta.lore(currentLore.isEmpty() ? null : currentLore);
            item.setItemMeta(meta);
            return true;
        }
        // Nothing matched, so the meta is left unwritten and the caller sees no change.
        return false;
    }
}
