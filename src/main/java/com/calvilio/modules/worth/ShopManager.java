/*
 * Detects which of three price sources are enabled: EconomyShopGUI, ShopGUIPlus and Essentials
 * worth. It links their sell-price methods by reflection when the object is built.
 * getUnitSellPrice then asks each linked source in that fixed order and returns the first positive
 * price, or -1.0 when none gives one. Each has-flag gates its source and is set only after the
 * class and method handles it needs have resolved. A reflection failure during a lookup is
 * swallowed and falls through to the next source.
 */
package com.calvilio.modules.worth;

import com.calvilio.CalviLioPlugin;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class ShopManager {

    private final CalviLioPlugin plugin;
    private boolean hasEconomyShopGui = false;
    private boolean hasShopGuiPlus = false;
    private boolean hasEssentials = false;

    // EconomyShopGUI reflection
    private Class<?> economyShopGuiHookClass;
    /**
     * At most one of these two is set, because the item-only overload is looked up only when the
     * player overload is missing.
     */
    private Method ecoShopGetItemSellPriceMethod;
    private Method ecoShopGetItemSellPricePlayerMethod;

    // ShopGUIPlus reflection
    private Class<?> shopGuiPlusApiClass;
    private Method shopGuiPlusGetPriceSellMethod;

    // EssentialsX reflection
    private Plugin essentialsPlugin;
    /**
     * Receiver for essentialsGetPriceMethod; it is obtained by calling getWorth on the Essentials
     * plugin instance.
     */
    private Object essentialsWorthObject;
    private Method essentialsGetPriceMethod;

    public ShopManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
        // Detection happens once here, so a source is only used if its plugin was enabled when
        // this object was built, unless detectShops is called again.
        detectShops();
    }

    public void detectShops() {
        // 1. Detect EconomyShopGUI
        if (Bukkit.getPluginManager().isPluginEnabled("EconomyShopGUI") || 
            Bukkit.getPluginManager().isPluginEnabled("EconomyShopGUI-Premium")) {
            try {
                // A missing class throws here and lands in the outer catch, which logs a warning
                // and leaves the flag false.
                economyShopGuiHookClass = Class.forName("me.gyger.economyshopgui.api.EconomyShopGUIHook");
                try {
                    // Try (Player, ItemStack) overload first, fall back to (ItemStack)
                    ecoShopGetItemSellPricePlayerMethod = economyShopGuiHookClass.getMethod("getItemSellPrice", Player.class, ItemStack.class);
                } catch (NoSuchMethodException e) {
                    // If this overload is also absent, its NoSuchMethodException reaches the outer
                    // catch, so the hook stays unlinked.
                    ecoShopGetItemSellPriceMethod = economyShopGuiHookClass.getMethod("getItemSellPrice", ItemStack.class);
                }
                hasEconomyShopGui = true;
                plugin.getLogger().info("✔ Detected EconomyShopGUI! Worth display hooked successfully.");
            } catch (Exception e) {
                plugin.getLogger().warning("⚠ EconomyShopGUI detected, but could not link API hook: " + e.getMessage());
            }
        }

        // 2. Detect ShopGUIPlus
        if (Bukkit.getPluginManager().isPluginEnabled("ShopGUIPlus")) {
            try {
                shopGuiPlusApiClass = Class.forName("net.brcdev.shopgui.ShopGuiPlusApi");
                // Only the (Player, ItemStack) form is looked up, so this source can price items
                // only when a player is given.
                shopGuiPlusGetPriceSellMethod = shopGuiPlusApiClass.getMethod("getItemStackPriceSell", Player.class, ItemStack.class);
                hasShopGuiPlus = true;
                plugin.getLogger().info("✔ Detected ShopGUIPlus! Worth display hooked successfully.");
            } catch (Exception e) {
                plugin.getLogger().warning("⚠ ShopGUIPlus detected, but could not link API hook: " + e.getMessage());
            }
        }

        // 3. Detect EssentialsX (Fallback pricing)
        if (Bukkit.getPluginManager().isPluginEnabled("Essentials")) {
            try {
                essentialsPlugin = Bukkit.getPluginManager().getPlugin("Essentials");
                Method getWorthMethod = essentialsPlugin.getClass().getMethod("getWorth");
                // A null worth object leaves hasEssentials false without a log line, and any
                // exception in this block is dropped silently.
                essentialsWorthObject = getWorthMethod.invoke(essentialsPlugin);
                if (essentialsWorthObject != null) {
                    essentialsGetPriceMethod = essentialsWorthObject.getClass().getMethod("getPrice", Plugin.class, ItemStack.class);
                    hasEssentials = true;
                    plugin.getLogger().info("✔ Detected EssentialsX Worth! Worth display hooked successfully.");
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Gets the single-unit sell price of an item from active shops.
     * Returns -1.0 if no shop plugin is detected, or the item has no worth.
     */
    public double getUnitSellPrice(Player player, ItemStack item) {
        if (item == null || item.getType().isAir()) return -1.0;

        // Retrieve single quantity price
        ItemStack unitCopy = item.clone();
        // Prices a clone set to amount 1, so the caller's stack is untouched and the result is per
        // unit; callers multiply by the real amount.
        unitCopy.setAmount(1);

        // 1. EconomyShopGUI
        if (hasEconomyShopGui && economyShopGuiHookClass != null) {
            try {
                Object result = null;
                // With a null player, only the item-only overload can be used, and only if that
                // was the one that resolved; otherwise result stays null and the next source is
                // tried.
                if (ecoShopGetItemSellPricePlayerMethod != null && player != null) {
                    // The null receiver means the method is called as static; if it is not static,
                    // the exception is swallowed and the lookup falls through.
                    result = ecoShopGetItemSellPricePlayerMethod.invoke(null, player, unitCopy);
                } else if (ecoShopGetItemSellPriceMethod != null) {
                    result = ecoShopGetItemSellPriceMethod.invoke(null, unitCopy);
                }
                if (result instanceof Number) {
                    double val = ((Number) result).doubleValue();
                    // Zero or negative counts as no price. For example, if this source yields 0
                    // and the next yields 3.0, the method returns 3.0.
                    if (val > 0) return val;
                }
            } catch (Exception ignored) {}
        }

        // 2. ShopGUIPlus
        if (hasShopGuiPlus && shopGuiPlusGetPriceSellMethod != null && player != null) {
            try {
                Object result = shopGuiPlusGetPriceSellMethod.invoke(null, player, unitCopy);
                if (result instanceof Number) {
                    double val = ((Number) result).doubleValue();
                    if (val > 0) return val;
                }
            } catch (Exception ignored) {}
        }

        // 3. EssentialsX Worth Fallback
        if (hasEssentials && essentialsGetPriceMethod != null && essentialsPlugin != null) {
            try {
                // The Essentials plugin itself is passed as getPrice's Plugin argument.
                Object result = essentialsGetPriceMethod.invoke(essentialsWorthObject, essentialsPlugin, unitCopy);
                if (result instanceof Number) {
                    double val = ((Number) result).doubleValue();
                    if (val > 0) return val;
                }
            } catch (Exception ignored) {}
        }

        // Every caller shown treats this sentinel, and any value of zero or below, as unsellable.
        return -1.0;
    }

    public boolean isAnyShopActive() {
        // True if any source linked, even though a linked source may still give no price for a
        // particular item.
        return hasEconomyShopGui || hasShopGuiPlus || hasEssentials;
    }
}
