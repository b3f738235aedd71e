package com.calvilio.modules.enderchest;

import com.calvilio.CalviLioPlugin;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Replaces the vanilla ender chest block with the player's own expanded CalviLio ender chest while
 * the enderchest module is on; with the module off the vanilla chest opens as usual.
 */
public class EnderChestListener implements Listener {

    private final CalviLioPlugin plugin;

    public EnderChestListener(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled leaves blocks that a protection plugin has already refused alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEnderChestOpen(PlayerInteractEvent event) {
        // Left clicks, air clicks and physical triggers pass through untouched.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        // getClickedBlock is nullable in the API, so it is still checked even for block clicks.
        if (block == null || block.getType() != Material.ENDER_CHEST) {
            return;
        }
        // Checked after the cheap type tests, because every interaction on the server passes
        // through here.
        if (!plugin.getConfigManager().isModuleEnabled("enderchest")) {
            return;
        }

        // Cancelling stops the vanilla chest from opening on top of the menu.
        event.setCancelled(true);

        // Rows follow the player's permissions, the same as /enderchest without an argument.
        Player player = event.getPlayer();
        int rows = plugin.getEnderChestManager().getAllowedRows(player);
        // The player is both viewer and owner, so they always see their own chest.
        EnderChestGui gui = new EnderChestGui(plugin, player, player, rows);
        gui.open(player);
    }
}
