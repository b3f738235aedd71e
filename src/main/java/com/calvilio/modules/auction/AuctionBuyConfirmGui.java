/*
 * Shows a three-row screen to confirm buying one auction listing, with a confirm button at slot
 * 11, the listed item at 13 and a cancel button at 15. The player's balance is read once, when the
 * screen is drawn. That reading decides whether the confirm button is a live purchase or a red
 * insufficient-funds notice. The purchase itself is handed to the auction manager, and cancelling
 * builds a new main auction screen.
 */
package com.calvilio.modules.auction;

import com.calvilio.CalviLioPlugin;
import com.calvilio.gui.BaseGui;
import com.calvilio.utilities.ItemBuilder;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class AuctionBuyConfirmGui extends BaseGui {

    private final CalviLioPlugin plugin;
    private final Player player;
    private final AuctionItem item;

    public AuctionBuyConfirmGui(CalviLioPlugin plugin, Player player, AuctionItem item) {
        super("<gradient:#00FF7F:#00FA9A><bold>ᴄᴏɴғɪʀᴍ ᴘᴜʀᴄʜᴀsᴇ</bold></gradient>", 3);
        this.plugin = plugin;
        this.player = player;
        this.item = item;
    }

    @Override
    public void initialize(Player player) {
        drawBorder(Material.CYAN_STAINED_GLASS_PANE);

        // Without the Vault hook the balance counts as 0.0, so only a listing priced at zero or
        // less can be bought.
        double balance = plugin.getHookManager().hasVault() ? plugin.getHookManager().getVaultHook().getBalance(player) : 0.0;
        // Example: a price of 1500 and a balance of 1200 give false, and the last lore line reads
        // "You need $300.00 more!".
        boolean canAfford = balance >= item.getPrice();

        Material confMat = canAfford ? Material.LIME_CONCRETE : Material.RED_CONCRETE;
        String confTitle = canAfford ? "<gradient:#00FF7F:#00FA9A><bold>✔ CONFIRM PURCHASE</bold></gradient>" : "<red><bold>✖ INSUFFICIENT FUNDS</bold></red>";

        // Slot 11: Confirm Button
        setItem(11, ItemBuilder.of(confMat)
                .name(confTitle)
                .lore(Arrays.asList(
                        "<dark_gray>Transaction Action</dark_gray>",
                        "",
                        "<gray>Item: <yellow>" + AuctionManager.formatItemName(item.getItemStack()),
                        "<gray>Seller: <yellow>" + item.getSellerName(),
                        "<gray>Price: <green>$" + String.format("%,.2f", item.getPrice()),
                        "<gray>Your Balance: <green>$" + String.format("%,.2f", balance),
                        "",
                        canAfford ? "<green>▶ Click to complete transaction" : "<red>You need $" + String.format("%,.2f", item.getPrice() - balance) + " more!"
                ))
                .glow(canAfford)
                .build(), event -> {
            // canAfford is the value taken when the screen was drawn, so a balance change while
            // the screen is open does not change what a click does.
            if (canAfford) {
                player.closeInventory();
                plugin.getAuctionManager().buyItem(player, item);
            }
        });

        // Slot 13: Item Preview
        setItem(13, item.getItemStack());

        // Slot 15: Cancel Button
        setItem(15, ItemBuilder.of(Material.RED_CONCRETE)
                .name("<gradient:#FF4500:#FF0000><bold>✖ CANCEL PURCHASE</bold></gradient>")
                .lore(Arrays.asList(
                        "<gray>Click to return to the Auction House."
                ))
                .build(), event -> {
            AuctionGui gui = new AuctionGui(plugin, player);
            gui.open(player);
        });

        fillEmptySlots(Material.GRAY_STAINED_GLASS_PANE);
    }
}
