/*
 * Builds the confirmation menu that TpAcceptCommand opens for one TpaRequest. The title, row
 * count, border, button slots, materials, names and lore come from the menus config, with inline
 * defaults. The request sender's name fills the player placeholder in both button texts. Clicking
 * a button closes the inventory and then passes the stored request to the manager's acceptRequest
 * or denyRequest. A head at the fixed slot 13 shows the request type and its remaining seconds,
 * read once when the menu is initialized.
 */
package com.calvilio.modules.tpa;

import com.calvilio.CalviLioPlugin;
import com.calvilio.gui.BaseGui;
import com.calvilio.utilities.ItemBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class TpaAcceptGui extends BaseGui {

    private final CalviLioPlugin plugin;
    private final Player target;
    private final TpaRequest request;

    public TpaAcceptGui(CalviLioPlugin plugin, Player target, TpaRequest request) {
        super(plugin.getConfigManager().getMenus().getString("tpa-accept-gui.title", "<gradient:#00FF7F:#00FA9A><bold>ᴛᴘᴀ ᴄᴏɴғɪʀᴍᴀᴛɪᴏɴ</bold></gradient>"),
              plugin.getConfigManager().getMenus().getInt("tpa-accept-gui.rows", 3));
        this.plugin = plugin;
        this.target = target;
        this.request = request;
    }

    /**
     * Material.valueOf throws IllegalArgumentException when a configured name isn't an exact enum
     * constant, so a typo in the border, accept or decline material stops the menu from being
     * built.
     */
    @Override
    public void initialize(Player player) {
        // Draw border
        drawBorder(Material.valueOf(plugin.getConfigManager().getMenus().getString("tpa-accept-gui.border", "CYAN_STAINED_GLASS_PANE")));

        // Looking the sender up by UUID gives null once they are offline; the menu still opens,
        // with "Unknown" as the name and no head item.
        Player sender = Bukkit.getPlayer(request.getSenderUuid());
        String senderName = sender != null ? sender.getName() : "Unknown";

        Map<String, String> ph = new HashMap<>();
        ph.put("player", senderName);

        // 1. Accept Button
        int acceptSlot = plugin.getConfigManager().getMenus().getInt("tpa-accept-gui.accept-button.slot", 11);
        Material acceptMat = Material.valueOf(plugin.getConfigManager().getMenus().getString("tpa-accept-gui.accept-button.material", "LIME_CONCRETE"));
        String acceptName = plugin.getConfigManager().getMenus().getString("tpa-accept-gui.accept-button.name", "<gradient:#00FF7F:#00FA9A><bold>✔ ACCEPT TELEPORT</bold></gradient>");
        ItemStack acceptItem = ItemBuilder.of(acceptMat)
                .name(acceptName, ph)
                .lore(plugin.getConfigManager().getMenus().getStringList("tpa-accept-gui.accept-button.lore"), ph)
                .glow(true)
                .build();

        // The inventory closes before the manager acts, and the handler uses the same request
        // object the menu was built for.
        setItem(acceptSlot, acceptItem, event -> {
            player.closeInventory();
            plugin.getTpaManager().acceptRequest(request);
        });

        // 2. Decline Button
        int declineSlot = plugin.getConfigManager().getMenus().getInt("tpa-accept-gui.decline-button.slot", 15);
        Material declineMat = Material.valueOf(plugin.getConfigManager().getMenus().getString("tpa-accept-gui.decline-button.material", "RED_CONCRETE"));
        String declineName = plugin.getConfigManager().getMenus().getString("tpa-accept-gui.decline-button.name", "<gradient:#FF4500:#FF0000><bold>✖ DECLINE TELEPORT</bold></gradient>");
        ItemStack declineItem = ItemBuilder.of(declineMat)
                .name(declineName, ph)
                .lore(plugin.getConfigManager().getMenus().getStringList("tpa-accept-gui.decline-button.lore"), ph)
                .build();

        // Declining from the menu goes through the same denyRequest that /tpdeny calls.
        setItem(declineSlot, declineItem, event -> {
            player.closeInventory();
            plugin.getTpaManager().denyRequest(request);
        });

        // 3. Center Player Head Info
        if (sender != null) {
            // The expiry shown is computed once here and doesn't count down while the menu stays
            // open, so a request with 30 seconds left still reads 30s later.
            ItemStack head = ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(sender)
                    .name("<yellow><bold>" + senderName + "</bold></yellow>")
                    .lore(Arrays.asList(
                            "<dark_gray>Request Information</dark_gray>",
                            "",
                            "<gray>Request Type: <white>" + (request.isTpaHere() ? "TPA-Here" : "TPA") + "</white>",
                            "<gray>Expires in: <yellow>" + request.getRemainingSeconds() + "s</yellow>",
                            "",
                            "<green>Click Accept or Decline to continue."
                    ))
                    .build();
            setItem(13, head);
        }

        // The fill runs last, after the border, buttons and head are already placed.
        fillEmptySlots(Material.GRAY_STAINED_GLASS_PANE);
    }
}
