package com.calvilio.modules.worth;

import com.calvilio.CalviLioPlugin;
import com.calvilio.utilities.SchedulerUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps worth lore current when inventories open, players join and items are picked up, depending
 * on the worth config toggles.
 */
public class WorthListener implements Listener {

    private final CalviLioPlugin plugin;
    private final ItemWorthUtils worthUtils;

    public WorthListener(CalviLioPlugin plugin, ItemWorthUtils worthUtils) {
        this.plugin = plugin;
        this.worthUtils = worthUtils;
    }

    /**
     * Updates worth lore on all items in the inventory when it's opened.
     * This refreshes the lore of existing items so it reflects current prices.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!plugin.getConfigManager().getWorth().getBoolean("settings.inject-on-inventory-open", true)) return;
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        Inventory top = event.getInventory();
        Inventory bottom = event.getView().getBottomInventory();

        // Run the update on the player's entity scheduler
        SchedulerUtils.runEntitySync(player, () -> {
            boolean changed = false;
            // Update top inventory (e.g. chest, shop menu)
            if (top != null) {
                for (ItemStack item : top.getContents()) {
                    if (worthUtils.updateWorthLore(player, item)) {
                        changed = true;
                    }
                }
            }
            // Update bottom inventory (player's inventory)
            if (bottom != null) {
                for (ItemStack item : bottom.getContents()) {
                    if (worthUtils.updateWorthLore(player, item)) {
                        changed = true;
                    }
                }
            }
            // The client is resent the inventory only if at least one item actually changed,
            // avoiding needless packets.
            if (changed) {
                player.updateInventory();
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Join and pickup share one config toggle.
        if (!plugin.getConfigManager().getWorth().getBoolean("settings.inject-on-pickup-and-join", true)) return;

        Player player = event.getPlayer();
        SchedulerUtils.runEntitySync(player, () -> {
            boolean changed = false;
            for (ItemStack item : player.getInventory().getContents()) {
                if (worthUtils.updateWorthLore(player, item)) {
                    changed = true;
                }
            }
            if (changed) {
                player.updateInventory();
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickupItem(EntityPickupItemEvent event) {
        if (!plugin.getConfigManager().getWorth().getBoolean("settings.inject-on-pickup-and-join", true)) return;
        if (!(event.getEntity() instanceof Player)) return;

        Player player = (Player) event.getEntity();
        // The entity hands back a copy, and the inventory gets a copy of its own (merged into a
        // similar stack where one has room), so once the pickup is done the inventory's stacks
        // similar to the picked-up one are the ones edited.
        ItemStack item = event.getItem().getItemStack();

        SchedulerUtils.runEntitySync(player, () -> {
            boolean changed = false;
            for (ItemStack stack : player.getInventory().getContents()) {
                if (stack != null && stack.isSimilar(item) && worthUtils.updateWorthLore(player, stack)) {
                    changed = true;
                }
            }
            if (changed) {
                player.updateInventory();
            }
        });
    }
}
