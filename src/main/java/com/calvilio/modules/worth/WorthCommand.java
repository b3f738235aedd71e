/*
 * Handles the worth command for a player. With the argument "all" it sums the sell worth of every
 * sellable stack in the inventory; otherwise it prices the stack held in the main hand. Each
 * result is sent as a formatted message with a success or error sound. Prices come from
 * ShopManager's unit price times stack amount, and a non-positive unit price marks an item as
 * unsellable. The command refuses early when ShopManager linked no price source at all.
 */
package com.calvilio.modules.worth;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class WorthCommand extends BaseCommand {

    public WorthCommand(CalviLioPlugin plugin) {
        super(plugin, "worth", "calvilio.command.worth", "Inspect item sell worth from EconomyShopGUI / ShopGUIPlus", "/worth [hand|all]", true, 1L, "worth");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The cast requires the sender to be a Player; the rest of the method relies on the
        // player's inventory and sounds.
        Player player = (Player) sender;

        if (!plugin.getShopManager().isAnyShopActive()) {
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>No active shop plugin (<yellow>EconomyShopGUI</yellow> or <yellow>ShopGUIPlus</yellow>) was detected on the server!", null);
            SoundUtils.playError(player);
            return;
        }

        // Any other argument, including "hand" or no argument at all, falls through to the
        // main-hand check below.
        if (args.length > 0 && args[0].equalsIgnoreCase("all")) {
            double totalWorth = 0.0;
            int sellableCount = 0;

            // A player inventory's contents include the armor and off-hand slots, so those items
            // are counted too.
            for (ItemStack item : player.getInventory().getContents()) {
                if (item == null || item.getType().isAir()) continue;
                double unitPrice = plugin.getShopManager().getUnitSellPrice(player, item);
                if (unitPrice > 0) {
                    // The count is in items, not stacks. Example: 32 items at 1.5 and 10 at 4.0
                    // give a total of 88.00 and a count of 42.
                    totalWorth += (unitPrice * item.getAmount());
                    sellableCount += item.getAmount();
                }
            }

            // The total stays at zero only when no stack had a positive unit price, so this also
            // covers an empty inventory.
            if (totalWorth <= 0) {
                MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>You have no sellable items in your inventory right now.", null);
                SoundUtils.playError(player);
                return;
            }

            Map<String, String> ph = new HashMap<>();
            ph.put("total", String.format("%,.2f", totalWorth));
            ph.put("count", String.valueOf(sellableCount));
            MessageUtils.send(sender, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✔</gradient> <gray>Your entire inventory (<yellow><count></yellow> sellable items) is worth: <green><bold>$<total></bold></green>", ph);
            SoundUtils.playSuccess(player);
            return;
        }

        // Check individual item
        ItemStack handItem = player.getInventory().getItemInMainHand();
        // An empty hand is reported as AIR; the message points the player to the "all" form
        // instead.
        if (handItem == null || handItem.getType() == Material.AIR) {
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>You must hold an item in your main hand to check its worth (`/worth all` to check entire inventory).", null);
            SoundUtils.playError(player);
            return;
        }

        double unitPrice = plugin.getShopManager().getUnitSellPrice(player, handItem);
        if (unitPrice <= 0) {
            // The raw material name is shown, for example DIAMOND_SWORD.
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>This item (<yellow>" + handItem.getType().name() + "</yellow>) cannot be sold in the shop.", null);
            SoundUtils.playError(player);
            return;
        }

        // Example: a unit price of 2.5 with 64 items in hand gives 160.00 total.
        double totalStackPrice = unitPrice * handItem.getAmount();

        Map<String, String> ph = new HashMap<>();
        ph.put("unit", String.format("%,.2f", unitPrice));
        ph.put("total", String.format("%,.2f", totalStackPrice));
        ph.put("amount", String.valueOf(handItem.getAmount()));

        // A stack of more than one shows the amount, the total and the per-unit price; a single
        // item shows only the unit price.
        if (handItem.getAmount() > 1) {
            MessageUtils.send(sender, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✔</gradient> <gray>Hand Item (<yellow><amount>x</yellow>) is worth: <green><bold>$<total></bold></green> <dark_gray>(<gray>$<unit> each</gray>)</dark_gray>", ph);
        } else {
            MessageUtils.send(sender, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✔</gradient> <gray>Hand Item is worth: <green><bold>$<unit></bold></green>", ph);
        }
        SoundUtils.playSuccess(player);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Both options are offered for the first argument whatever has been typed so far, and no
        // options are offered for later arguments.
        if (args.length == 1) {
            List<String> sub = new ArrayList<>();
            sub.add("hand");
            sub.add("all");
            return sub;
        }
        return new ArrayList<>();
    }
}
