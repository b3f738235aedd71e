/*
 * Works out a chest size in rows for a player and passes chest loads and saves through to the
 * database's ender chest DAO, keyed by the owner's UUID.
 */
package com.calvilio.modules.enderchest;

import com.calvilio.CalviLioPlugin;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EnderChestManager {

    private final CalviLioPlugin plugin;

    public EnderChestManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Gets the allowed inventory rows for a player based on permissions
     */
    public int getAllowedRows(OfflinePlayer player) {
        // Permissions can only be checked on an online Player. An offline player, or one without
        // any rows permission, gets settings.default-rows, which falls back to 6. Tiers are
        // checked largest first, so holding both rows.4 and rows.6 gives 6.
        if (player instanceof Player) {
            Player p = (Player) player;
            if (p.hasPermission("calvilio.enderchest.rows.6") || p.hasPermission("calvilio.*")) {
                return 6;
            }
            if (p.hasPermission("calvilio.enderchest.rows.5")) {
                return 5;
            }
            if (p.hasPermission("calvilio.enderchest.rows.4")) {
                return 4;
            }
            if (p.hasPermission("calvilio.enderchest.rows.3")) {
                return 3;
            }
        }
        return plugin.getConfigManager().getEnderchest().getInt("settings.default-rows", 6);
    }

    public java.util.concurrent.CompletableFuture<ItemStack[]> loadItems(java.util.UUID uuid, int rows) {
        // The slot count is rows times nine, so 4 rows loads 36 slots.
        return plugin.getDatabaseManager().getEnderChestDao().loadEnderChest(uuid, rows * 9);
    }

    public void saveItems(java.util.UUID uuid, ItemStack[] items) {
        plugin.getDatabaseManager().getEnderChestDao().saveEnderChestAsync(uuid, items);
    }

    public void saveItems(Player player, ItemStack[] items) {
        saveItems(player.getUniqueId(), items);
    }
}
