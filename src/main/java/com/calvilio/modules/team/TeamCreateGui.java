/*
 * Shows a three-row menu that starts team creation through chat. The confirm button shows the
 * configured creation cost, closes the menu and registers a TEAM_CREATE chat prompt. The typed
 * name is handled by ChatPromptManager, not by this class.
 */
package com.calvilio.modules.team;

import com.calvilio.CalviLioPlugin;
import com.calvilio.gui.BaseGui;
import com.calvilio.utilities.ChatPromptManager;
import com.calvilio.utilities.ItemBuilder;
import com.calvilio.utilities.MessageUtils;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class TeamCreateGui extends BaseGui {
    private final CalviLioPlugin plugin;

    public TeamCreateGui(CalviLioPlugin plugin) {
        super("<gradient:#FFD700:#FF8C00><bold>ᴄʀᴇᴀᴛᴇ ᴀ ᴛᴇᴀᴍ</bold></gradient>", 3);
        this.plugin = plugin;
    }

    @Override
    public void initialize(Player player) {
        drawBorder(Material.ORANGE_STAINED_GLASS_PANE);

        // The cost comes from the team config and defaults to 0.0. A positive value such as 1500.0
        // is formatted with grouping and two decimals as "$1,500.00", while zero or a negative
        // value shows FREE.
        double cost = plugin.getConfigManager().getTeam().getDouble("settings.creation-cost", 0.0);

        setItem(11, ItemBuilder.of(Material.EMERALD_BLOCK)
                .name("<gradient:#00FF7F:#00FA9A><bold>✔ ENTER TEAM NAME</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>Team Creation</dark_gray>",
                        "",
                        "<gray>Click to open chat input and type",
                        "<gray>your new team name.",
                        "",
                        cost > 0.0 ? "<gray>Creation Cost: <green>$" + String.format("%,.2f", cost) : "<gray>Creation Cost: <green>FREE",
                        "",
                        "<green>▶ Click to Enter Name via Chat"
                ))
                .glow(true)
                .build(), event -> {
                    // The menu is closed before the prompt is registered, so the player can type
                    // in chat. The 30-second limit and "cancel" appear only in the message text
                    // here.
                    player.closeInventory();
                    ChatPromptManager.prompt(player, ChatPromptManager.PromptType.TEAM_CREATE);
                    MessageUtils.send(player, plugin.getPrefix(), "<yellow>Type your desired team name in chat within 30 seconds (or type 'cancel'):", null);
                });

        setItem(15, ItemBuilder.of(Material.REDSTONE_BLOCK)
                .name("<gradient:#FF4500:#FF0000><bold>✖ CANCEL</bold></gradient>")
                .lore(Arrays.asList(
                        "<gray>Click to close menu."
                ))
                .build(), event -> player.closeInventory());

        // Filler panes are added last, so they only cover slots the buttons did not use.
        fillEmptySlots(Material.GRAY_STAINED_GLASS_PANE);
    }
}
