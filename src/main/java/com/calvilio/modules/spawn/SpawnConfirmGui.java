/*
 * Builds a confirmation menu for a spawn teleport. Its title, row count, border, button slots,
 * materials, names and lore all come from the menus config, each with a built-in default. The
 * confirm button closes the menu and starts the same countdown teleport the spawn command uses,
 * while the cancel button only closes it. Leftover slots are filled with gray panes after both
 * buttons are placed.
 */
package com.calvilio.modules.spawn;

import com.calvilio.CalviLioPlugin;
import com.calvilio.gui.BaseGui;
import com.calvilio.utilities.ItemBuilder;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class SpawnConfirmGui extends BaseGui {

    private final CalviLioPlugin plugin;
    private final String spawnName;

    public SpawnConfirmGui(CalviLioPlugin plugin, Player player, String spawnName) {
        super(plugin.getConfigManager().getMenus().getString("spawn-confirm-gui.title", "<gradient:#FFD700:#FF8C00><bold>sᴘᴀᴡɴ ᴛᴇʟᴇᴘᴏʀᴛ</bold></gradient>"),
                plugin.getConfigManager().getMenus().getInt("spawn-confirm-gui.rows", 3));
        this.plugin = plugin;
        // The name is kept for initialize, which builds the items later rather than in the
        // constructor.
        this.spawnName = spawnName;
    }

    @Override
    public void initialize(Player player) {
        // Material.valueOf throws IllegalArgumentException when a configured name matches no
        // material. A typo in the border or in either button material therefore stops the menu
        // from being built.
        drawBorder(Material.valueOf(plugin.getConfigManager().getMenus().getString("spawn-confirm-gui.border", "ORANGE_STAINED_GLASS_PANE")));

        // One placeholder map feeds both the names and the lore, so {spawn} can appear in either.
        Map<String, String> ph = new HashMap<>();
        ph.put("spawn", spawnName);

        // Confirm Button
        int confSlot = plugin.getConfigManager().getMenus().getInt("spawn-confirm-gui.confirm-button.slot", 11);
        Material confMat = Material.valueOf(plugin.getConfigManager().getMenus().getString("spawn-confirm-gui.confirm-button.material", "EMERALD_BLOCK"));
        String confName = plugin.getConfigManager().getMenus().getString("spawn-confirm-gui.confirm-button.name", "<gradient:#00FF7F:#00FA9A><bold>✔ GO TO SPAWN</bold></gradient>");
        setItem(confSlot, ItemBuilder.of(confMat)
                .name(confName, ph)
                .lore(plugin.getConfigManager().getMenus().getStringList("spawn-confirm-gui.confirm-button.lore"), ph)
                .glow(true)
                .build(), event -> {
            // The menu closes before the countdown begins. The countdown then measures movement
            // from where the player stands at the moment of the click.
            player.closeInventory();
            plugin.getSpawnManager().startSpawnTeleport(player, spawnName);
        });

        // Cancel Button
        int cancelSlot = plugin.getConfigManager().getMenus().getInt("spawn-confirm-gui.cancel-button.slot", 15);
        Material cancelMat = Material.valueOf(plugin.getConfigManager().getMenus().getString("spawn-confirm-gui.cancel-button.material", "REDSTONE_BLOCK"));
        String cancelName = plugin.getConfigManager().getMenus().getString("spawn-confirm-gui.cancel-button.name", "<gradient:#FF4500:#FF0000><bold>✖ CANCEL</bold></gradient>");
        setItem(cancelSlot, ItemBuilder.of(cancelMat)
                .name(cancelName, ph)
                .lore(plugin.getConfigManager().getMenus().getStringList("spawn-confirm-gui.cancel-button.lore"), ph)
                .build(), event -> player.closeInventory());

        fillEmptySlots(Material.GRAY_STAINED_GLASS_PANE);
    }
}
