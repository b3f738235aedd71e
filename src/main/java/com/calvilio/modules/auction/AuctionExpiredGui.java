/*
 * Shows a five-row screen of the player's expired or cancelled listings, loaded asynchronously
 * from the database, and lets each one be claimed back into the inventory. initialize draws the
 * border and filler at once. When the load completes, it switches to the player's entity thread to
 * place up to 21 listings plus the claim-all and back buttons. A single claim records the listing
 * id in the auction manager's claimed set before the async delete. When the delete completes it
 * triggers refresh, which clears the inventory and runs initialize again, reloading from the
 * database.
 */
package com.calvilio.modules.auction;

import com.calvilio.CalviLioPlugin;
import com.calvilio.gui.BaseGui;
import com.calvilio.utilities.ItemBuilder;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SchedulerUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AuctionExpiredGui extends BaseGui {

    private final CalviLioPlugin plugin;
    private final Player player;
    /**
     * Replaced by each completed load, while the slots are filled straight from the loaded list.
     */
    private List<AuctionItem> expiredItems = new ArrayList<>();

    public AuctionExpiredGui(CalviLioPlugin plugin, Player player) {
        // Fallbacks in case config doesn't exist yet
        super(
                plugin.getConfigManager().getAuction().getString("gui.expired-title", "<gradient:#FF4500:#FF0000><bold>ᴇxᴘɪʀᴇᴅ / ᴄᴀɴᴄᴇʟʟᴇᴅ ɪᴛᴇᴍs</bold></gradient>"),
                5
        );
        this.plugin = plugin;
        this.player = player;
    }

    @Override
    public void initialize(Player player) {
        drawBorder(Material.ORANGE_STAINED_GLASS_PANE);

        // The load result arrives off the main flow, so every inventory change below is routed
        // through runEntitySync for this player.
        plugin.getDatabaseManager().getAuctionDao().loadExpiredAuctions(player.getUniqueId()).thenAccept(items -> {
            this.expiredItems = items;
            SchedulerUtils.runEntitySync(player, () -> {
                // Slots run 10 to 16, 19 to 25 and 28 to 34. At 17 the check sees (17+1)%9==0 and
                // jumps to 19, and at 35 the loop stops. So at most 21 listings appear, and later
                // ones show only after earlier ones are claimed.
                int slot = 10;
                for (AuctionItem item : items) {
                    if (slot >= 35) break;
                    if (slot % 9 == 0 || (slot + 1) % 9 == 0) {
                        slot += 2;
                    }

                    ItemStack display = ItemBuilder.of(item.getItemStack().clone())
                            .lore(Arrays.asList(
                                    "<dark_gray>Expired Item</dark_gray>",
                                    "<gray>Status: <red>" + item.getStatus(),
                                    "",
                                    "<green>▶ Click to claim this item back"
                            ))
                            .build();

                    setItem(slot, display, event -> {
                        // A listing already handed back (by a quick second click or claim all) is
                        // only waiting for its row to be deleted and the screen to redraw.
                        if (plugin.getAuctionManager().getClaimedExpired().contains(item.getId())) return;
                        // addItem returns the stacks that did not fit. The database record is
                        // deleted only when nothing is left over; else what did fit is taken back.
                        ItemStack stack = item.getItemStack();
                        int amount = stack.getAmount();
                        HashMap<Integer, ItemStack> left = player.getInventory().addItem(stack);
                        if (left.isEmpty()) {
                            // Marking happens before the async delete starts, which covers the gap
                            // between the item being given and the row disappearing.
                            plugin.getAuctionManager().getClaimedExpired().add(item.getId());
                            plugin.getDatabaseManager().getAuctionDao().deleteAuctionAsync(item.getId())
                                    .thenRun(() -> SchedulerUtils.runEntitySync(player, this::refresh));
                            SoundUtils.playSuccess(player);
                        } else {
                            // Example: with a stack of 64 and 20 left over, 44 went in, so 44 are
                            // removed again and the database record is kept.
                            stack.setAmount(amount - left.values().stream().mapToInt(ItemStack::getAmount).sum());
                            player.getInventory().removeItem(stack);
                            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Your inventory is full!", null);
                            SoundUtils.playError(player);
                        }
                    });
                    slot++;
                }

                // Claim All Button
                setItem(40, ItemBuilder.of(Material.CHEST_MINECART)
                        .name("<gradient:#00FF7F:#00FA9A><bold>CLAIM ALL EXPIRED</bold></gradient>")
                        .lore(Arrays.asList(
                                "<gray>Click to instantly sweep and claim",
                                "<gray>all expired items into your inventory.",
                                "",
                                "<green>▶ Click to Claim All"
                        ))
                        .build(), event -> {
                    // Claim all closes the screen first and leaves the sweep to the auction
                    // manager.
                    player.closeInventory();
                    plugin.getAuctionManager().claimExpiredItems(player);
                });

                // Back Button
                setItem(44, ItemBuilder.of(Material.ARROW)
                        .name("<yellow><bold>« BACK TO AUCTIONS</bold></yellow>")
                        .build(), event -> {
                    AuctionGui gui = new AuctionGui(plugin, player);
                    gui.open(player);
                });
            });
        }).exceptionally(error -> {
            // On a failed load the sync block never runs, so the screen keeps only its border and
            // filler; the error is logged and the future completes with null.
            plugin.getLogger().severe("Failed to load expired auctions for " + player.getName() + ": " + error.getMessage());
            return null;
        });

        // This runs before the load finishes, so listings and buttons are placed later into slots
        // the filler has already taken.
        fillEmptySlots(Material.GRAY_STAINED_GLASS_PANE);
    }

    public void refresh() {
        // Clearing first removes old listings and buttons; initialize then redraws the frame and
        // starts a new load.
        inventory.clear();
        initialize(player);
    }
}
