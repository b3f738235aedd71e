package com.calvilio.modules.enderchest;

import com.calvilio.CalviLioPlugin;
import com.calvilio.gui.BaseGui;
import com.calvilio.utilities.MessageUtils;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EnderChestGui extends BaseGui {

    private final CalviLioPlugin plugin;
    private final Player viewer;
    private final OfflinePlayer owner;
    private final int allowedRows;

    public EnderChestGui(CalviLioPlugin plugin, Player viewer, OfflinePlayer owner, int allowedRows) {
        super(plugin.getConfigManager().getEnderchest().getString("gui.title", "Ender Chest"), allowedRows);
        this.plugin = plugin;
        this.viewer = viewer;
        this.owner = owner;
        this.allowedRows = allowedRows;
        // Clicks stay cancelled until the load has filled the chest; after that items move freely
        // and the whole inventory is what gets saved on close.
    }

    @Override
    public void initialize(Player player) {
        // Show gray glass panes while the contents are loading
        for (int i = 0; i < inventory.getSize(); i++) {
            // Filler panes occupy every slot until the load finishes; with clicks still cancelled,
            // nothing can be placed into a chest that is about to be overwritten.
            inventory.setItem(i, new ItemStack(org.bukkit.Material.GRAY_STAINED_GLASS_PANE));
        }

        // Fetch inventory items from database asynchronously
        plugin.getEnderChestManager().loadItems(owner.getUniqueId(), allowedRows).thenAccept(items -> {
            // Return inside entity scheduler for the viewer to update Inventory safely
            com.calvilio.utilities.SchedulerUtils.runEntitySync(viewer, () -> {
                // The panes must be removed before copying, otherwise empty stored slots would
                // keep a pane and it would be saved as a real item.
                inventory.clear(); // Clear the gray glass loading panes

                // Populate inventory slots with items
                for (int i = 0; i < items.length && i < inventory.getSize(); i++) {
                    if (items[i] != null) {
                        inventory.setItem(i, items[i]);
                    }
                }
                this.cancelAllClicks = false; // allow regular items to be placed/taken

                // Only an inspector sees this message; the owner opening their own chest gets
                // none.
                if (!viewer.getUniqueId().equals(owner.getUniqueId())) {
                    MessageUtils.send(viewer, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✔</gradient> <gray>Opened 6-Line Ender Chest of <yellow>" + (owner.getName() != null ? owner.getName() : owner.getUniqueId()) + "</yellow>.", null);
                }
            });
        });
    }

    @Override
    public void onClose(org.bukkit.event.inventory.InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player p = (Player) event.getPlayer();
        // Until the load has landed (or when it failed) the slots hold loading panes, not the chest.
        if (cancelAllClicks) return;

        // Save all contents into the database asynchronously
        ItemStack[] contents = inventory.getContents();
        plugin.getEnderChestManager().saveItems(owner.getUniqueId(), contents);

        com.calvilio.utilities.SoundUtils.playClick(p);
    }

    public OfflinePlayer getOwner() {
        return owner;
    }
}
