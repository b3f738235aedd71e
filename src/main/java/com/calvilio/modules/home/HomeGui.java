/*
 * Builds the homes menu. It draws a border and one bed per home, which teleports on click or
 * deletes on shift-right-click. An emerald button at slot 31 starts a chat prompt for a new home
 * while the player is under the limit, and gray panes fill the slots left empty. Homes and limit
 * are read from the home manager each time initialize runs. refresh clears the inventory and runs
 * initialize again, so the menu reflects a deletion.
 */
package com.calvilio.modules.home;

import com.calvilio.CalviLioPlugin;
import com.calvilio.gui.BaseGui;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class HomeGui extends BaseGui {

    private final CalviLioPlugin plugin;
    private final Player player;

    public HomeGui(CalviLioPlugin plugin, Player player) {
        super(plugin.getConfigManager().getHomes().getString("gui.title", "<gradient:#00FFAA:#0088FF><bold>ʏᴏᴜʀ ᴘᴇʀsᴏɴᴀʟ ʜᴏᴍᴇs</bold></gradient>"),
                plugin.getConfigManager().getHomes().getInt("gui.rows", 4));
        this.plugin = plugin;
        this.player = player;
    }

    @Override
    public void initialize(Player player) {
        // The border material is named by gui.border and turned into a Material by its enum name.
        drawBorder(org.bukkit.Material.valueOf(plugin.getConfigManager().getHomes().getString("gui.border", "CYAN_STAINED_GLASS_PANE")));

        Map<String, PlayerHome> homes = plugin.getHomeManager().getHomes(player.getUniqueId());
        int limit = plugin.getHomeManager().getMaxHomes(player);

        // Display user home beds
        int slot = 10;
        for (PlayerHome h : homes.values()) {
            if (slot >= 26) break; // Stay inside interior bounds
            if (slot % 9 == 0 || (slot + 1) % 9 == 0) {
                slot += 2; // Skip borders
            }

            int x = h.getLocation().getBlockX();
            int y = h.getLocation().getBlockY();
            int z = h.getLocation().getBlockZ();
            String worldName = h.getLocation().getWorld() != null ? h.getLocation().getWorld().getName() : "Unknown";

            ItemStack item = com.calvilio.utilities.ItemBuilder.of(org.bukkit.Material.RED_BED)
                    .name("<gradient:#00FFAA:#0088FF><bold>" + h.getName() + "</bold></gradient>")
                    .lore(java.util.Arrays.asList(
                            "<dark_gray>Personal Waypoint</dark_gray>",
                            "",
                            "<gray>World: <white>" + worldName,
                            "<gray>Coordinates: <yellow>" + x + ", " + y + ", " + z,
                            "",
                            "<green>▶ Left-Click to Teleport",
                            "<red>▶ Shift-Right-Click to Delete"
                    ))
                    .glow(true)
                    .build();

            // A shift-right-click deletes the home and redraws the menu in place. Any other click
            // closes the menu and hands off to the manager's teleport, which does its own module
            // and countdown handling.
            setItem(slot, item, event -> {
                if (event.isShiftClick() && event.isRightClick()) {
                    plugin.getHomeManager().delHome(player, h.getName());
                    refresh();
                } else {
                    player.closeInventory();
                    plugin.getHomeManager().startTeleport(player, h.getName());
                }
            });
            slot++;
        }

        // Add home creation button
        setItem(31, com.calvilio.utilities.ItemBuilder.of(org.bukkit.Material.EMERALD_BLOCK)
                .name("<gradient:#00FF7F:#00FA9A><bold>+ SET NEW HOME</bold></gradient>")
                .lore(java.util.Arrays.asList(
                        "<dark_gray>Home Creation</dark_gray>",
                        "",
                        "<gray>Active Homes: <yellow>" + homes.size() + " / " + (limit == 999 ? "Unlimited" : limit),
                        "",
                        (homes.size() < limit ? "<green>▶ Click to Set Home via chat prompt" : "<red>You have reached your home limit!")
                ))
                .glow(homes.size() < limit)
                .build(),
                event -> {
                    // The count and limit used here are the ones read when the menu was drawn.
                    // Under the limit, the menu closes and a HOME_CREATE chat prompt starts; at or
                    // over it, only an error sound plays.
                    if (homes.size() < limit) {
                        player.closeInventory();
                        com.calvilio.utilities.ChatPromptManager.prompt(player, com.calvilio.utilities.ChatPromptManager.PromptType.HOME_CREATE);
                        MessageUtils.send(player, plugin.getPrefix(), "<yellow>Type the name for your new home in chat within 30 seconds (or type 'cancel'):", null);
                    } else {
                        SoundUtils.playError(player);
                    }
                }
        );

        // Runs last so the beds and the button keep their slots and only the gaps get panes.
        fillEmptySlots(org.bukkit.Material.GRAY_STAINED_GLASS_PANE);
    }

    public void refresh() {
        // Clearing first means the redraw starts from an empty inventory, so a deleted home's bed
        // does not linger in a slot that initialize no longer writes.
        inventory.clear();
        initialize(player);
    }
}
