/*
 * Handles the /ah command. With no arguments it opens the auction browser; otherwise it dispatches
 * on the first argument, lowercased. The branches list the held item for a price, open the
 * expired-items screen, reopen the browser, send a message, or check the admin permission. Tab
 * completion offers the subcommands and adds admin only for senders holding the admin or wildcard
 * permission. After sell it suggests a few sample prices.
 */
package com.calvilio.modules.auction;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AuctionCommand extends BaseCommand {

    public AuctionCommand(CalviLioPlugin plugin) {
        super(plugin, "ah", "calvilio.command.ah", "High-end Auction House system", "/ah [sell|expired|cancel|history]", true, 1L, "auction");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // A sender that is not a Player makes this cast throw ClassCastException.
        Player player = (Player) sender;
        if (args.length == 0) {
            AuctionGui gui = new AuctionGui(plugin, player);
            gui.open(player);
            return;
        }

        // Matching ignores case, so "/ah SELL 10" takes the sell branch; any word not listed falls
        // to the help menu.
        switch (args[0].toLowerCase()) {
            case "sell":
                if (args.length < 2) {
                    MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Usage: <white>/ah sell <price></white>", null);
                    return;
                }
                try {
                    // Double.parseDouble also accepts forms such as "1e3" (1000.0) and a leading
                    // sign, and text that is not a number lands in the catch below. No range check
                    // is made here; the parsed value goes straight to listItem.
                    double price = Double.parseDouble(args[1]);
                    plugin.getAuctionManager().listItem(player, price);
                } catch (NumberFormatException e) {
                    MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Invalid price number!", null);
                }
                break;

            case "expired":
            // claim is an alias for expired, though tab completion does not offer it.
            case "claim":
                AuctionExpiredGui expGui = new AuctionExpiredGui(plugin, player);
                expGui.open(player);
                break;

            case "cancel":
                // Opens the main auction GUI, where own listings can be cancelled
                AuctionGui gui = new AuctionGui(plugin, player);
                gui.open(player);
                break;

            case "history":
                MessageUtils.send(sender, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✦</gradient> <gray>Auction history logs are saved asynchronously in your database.", null);
                break;

            case "admin":
                // Either the specific admin node or calvilio.* is enough; tabComplete checks the
                // same pair.
                if (player.hasPermission("calvilio.command.ah.admin") || player.hasPermission("calvilio.*")) {
                    AuctionGui adminGui = new AuctionGui(plugin, player);
                    adminGui.open(player);
                } else {
                    // The no-permission text comes from the messages config, with its permission
                    // placeholder filled with the admin node.
                    MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.no-permission"), Map.of("permission", "calvilio.command.ah.admin"));
                }
                break;

            default:
                sendHelpMenu(sender, "ᴀᴜᴄᴛɪᴏɴ ʜᴏᴜsᴇ ʜᴇʟᴘ", Arrays.asList(
                        "<yellow>/ah</yellow> <gray>- Open the Auction House menu",
                        "<yellow>/ah sell <price></yellow> <gray>- List item in hand for sale",
                        "<yellow>/ah expired</yellow> <gray>- View and claim expired items",
                        "<yellow>/ah cancel</yellow> <gray>- View active items to cancel"
                ));
                break;
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> sub = new ArrayList<>();
            sub.add("sell");
            sub.add("expired");
            sub.add("cancel");
            sub.add("history");
            if (sender.hasPermission("calvilio.command.ah.admin") || sender.hasPermission("calvilio.*")) {
                sub.add("admin");
            }
            return sub;
        } else if (args.length == 2 && args[0].equalsIgnoreCase("sell")) {
            List<String> prices = new ArrayList<>();
            // These are fixed suggestions only; any number may be typed.
            prices.add("100"); prices.add("500"); prices.add("1000");
            return prices;
        }
        // Beyond the second argument, or after any subcommand other than sell, nothing is
        // suggested.
        return new ArrayList<>();
    }
}
