/*
 * Keeps the live set of auction listings in a concurrent map keyed by listing id and mirrors each
 * change to the auction DAO through asynchronous calls. The constructor starts an asynchronous
 * load of active rows and a repeating async task that moves expired listings out of the map.
 * listItem adds entries, while buyItem, cancelListing and the expiry task take them out. Removing
 * from the map acts as the claim, so whichever caller gets a non-null result from remove owns the
 * listing. Expired listings are claimed back from the database rather than the map, and the
 * listing, buying, cancelling and expiry paths all finish by refreshing open auction GUIs when
 * they succeed.
 */
package com.calvilio.modules.auction;

import com.calvilio.CalviLioPlugin;
import com.calvilio.api.events.AuctionSellEvent;
import com.calvilio.gui.GuiHolder;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SchedulerUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AuctionManager {

    private final CalviLioPlugin plugin;
    /**
     * Holds only listings still for sale, since sold, cancelled and expired entries are removed.
     * Its contents are what the listings view and the per-seller limit count.
     */
    private final Map<UUID, AuctionItem> activeAuctions = new ConcurrentHashMap<>();
    /**
     * Expired listings handed back this run. Their rows are deleted asynchronously, so a claim
     * whose load still returns one of them skips it instead of handing it out again.
     */
    private final Set<UUID> claimedExpired = ConcurrentHashMap.newKeySet();

    /**
     * The load runs asynchronously, so the map may still be empty for a moment after the
     * constructor returns.
     */
    public AuctionManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
        loadActiveItems();
        startExpiryCheckTask();
    }

    /**
     * Asynchronously loads active items from the database on startup.
     */
    private void loadActiveItems() {
        // The callback clears the map before filling it. Rows already past their expiry are
        // written back as EXPIRED and never enter the map.
        plugin.getDatabaseManager().getAuctionDao().loadActiveAuctions().thenAccept(items -> {
            activeAuctions.clear();
            for (AuctionItem item : items) {
                if (item.isExpired()) {
                    item.setStatus("EXPIRED");
                    plugin.getDatabaseManager().getAuctionDao().updateStatusAsync(item.getId(), "EXPIRED");
                } else {
                    activeAuctions.put(item.getId(), item);
                }
            }
            plugin.getLogger().info("✔ Loaded " + activeAuctions.size() + " active auction listings asynchronously!");
        });
    }

    /**
     * Schedules a background task every 5 seconds to clean up expired listings.
     */
    private void startExpiryCheckTask() {
        // Runs off the main thread, so each seller message is pushed onto that seller's own
        // scheduler. While the module is disabled, every run returns at once, and overdue listings
        // stay in the map until it is enabled again.
        SchedulerUtils.runTimerAsync(task -> {
            if (!plugin.getConfigManager().isModuleEnabled("auction")) return;

            boolean changed = false;
            Iterator<Map.Entry<UUID, AuctionItem>> it = activeAuctions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, AuctionItem> entry = it.next();
                AuctionItem item = entry.getValue();
                if (item.isExpired()) {
                    // Removing through the iterator is supported by the ConcurrentHashMap view.
                    // The listing leaves the map before its status is written, so a buyer whose
                    // remove comes after this one finds it gone.
                    it.remove();
                    item.setStatus("EXPIRED");
                    plugin.getDatabaseManager().getAuctionDao().updateStatusAsync(item.getId(), "EXPIRED");
                    changed = true;

                    Player seller = Bukkit.getPlayer(item.getSellerUuid());
                    if (seller != null && seller.isOnline()) {
                        Map<String, String> ph = new HashMap<>();
                        ph.put("item", formatItemName(item.getItemStack()));
                        SchedulerUtils.runEntitySync(seller, () -> MessageUtils.send(seller, plugin.getPrefix(),
                                plugin.getConfigManager().getMessages().getString("auction.item-expired"), ph));
                    }
                }
            }

            // Viewers are refreshed once per run, not once per expired listing.
            if (changed) {
                liveRefreshAllViewers();
            }
        }, 100L, 100L); // 5 seconds delay/period
    }

    public List<AuctionItem> getActiveListings() {
        // Returns a copy, so callers can sort or filter it without touching the live map.
        return new ArrayList<>(activeAuctions.values());
    }

    /**
     * Returns the live set itself, not a copy.
     */
    public Set<UUID> getClaimedExpired() {
        return claimedExpired;
    }

    /**
     * Scans every active listing, and the count feeds the per-player limit in listItem.
     */
    public long getPlayerActiveCount(UUID playerUuid) {
        return activeAuctions.values().stream()
                .filter(i -> i.getSellerUuid().equals(playerUuid))
                .count();
    }

    /**
     * Checks run in a fixed order: module enabled, economy present, price range, listing limit,
     * held item, amount, blacklist. The hand is emptied only after all of them pass, so any
     * refusal leaves the inventory untouched.
     */
    public boolean listItem(Player player, double price) {
        if (!plugin.getConfigManager().isModuleEnabled("auction")) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>The <yellow><bold>AUCTION HOUSE</bold></yellow> module is currently <red><bold>DISABLED</bold></red> in <white>auction.yml</white>!", null);
            SoundUtils.playError(player);
            return false;
        }

        if (!plugin.getHookManager().hasVault()) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Auction House requires a Vault-compatible Economy plugin!", null);
            SoundUtils.playError(player);
            return false;
        }

        double minPrice = plugin.getConfigManager().getAuction().getDouble("settings.min-price", 10.0);
        double maxPrice = plugin.getConfigManager().getAuction().getDouble("settings.max-price", 1000000000.0);
        // Bounds are inclusive: with the defaults of 10 and 1,000,000,000, a price of exactly 10
        // is accepted and 9.99 is refused.
        if (price < minPrice || price > maxPrice) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Price must be between <green>$" + String.format("%,.2f", minPrice) + "</green> and <green>$" + String.format("%,.2f", maxPrice) + "</green>!", null);
            SoundUtils.playError(player);
            return false;
        }

        // Check max listings limit
        int maxListings = plugin.getConfigManager().getAuction().getInt("settings.max-listings-default", 5);
        // The first matching permission wins, from unlimited (set to 999) down to 10. Without any
        // of them, the configured default applies, or 5 if it is unset.
        if (player.hasPermission("calvilio.auction.listings.unlimited") || player.hasPermission("calvilio.*")) {
            maxListings = 999;
        } else if (player.hasPermission("calvilio.auction.listings.15")) {
            maxListings = 15;
        } else if (player.hasPermission("calvilio.auction.listings.10")) {
            maxListings = 10;
        }

        // Uses >=, so with a limit of 5, a seller holding 5 listings is refused, while one holding
        // 4 may list a fifth.
        if (getPlayerActiveCount(player.getUniqueId()) >= maxListings) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>You have reached your maximum limit of <yellow>" + maxListings + "</yellow> active auction listings!", null);
            SoundUtils.playError(player);
            return false;
        }

        ItemStack handItem = player.getInventory().getItemInMainHand();
        if (handItem == null || handItem.getType() == Material.AIR) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>You must hold an item in your main hand to list it for sale!", null);
            SoundUtils.playError(player);
            return false;
        }

        if (handItem.getAmount() <= 0) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Invalid item amount!", null);
            SoundUtils.playError(player);
            return false;
        }

        List<String> blacklisted = plugin.getConfigManager().getAuction().getStringList("settings.blacklisted-materials");
        // Matches the exact enum name, so entries in the config list must be written in the same
        // upper-case form, such as DIAMOND_BLOCK.
        if (blacklisted != null && blacklisted.contains(handItem.getType().name())) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>This item material (<yellow>" + handItem.getType().name() + "</yellow>) is blacklisted from the Auction House!", null);
            SoundUtils.playError(player);
            return false;
        }

        // Clone and remove item from inventory
        ItemStack toSell = handItem.clone();
        // The listing is built from the clone taken just above, so emptying the slot here does not
        // change what is sold.
        player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));

        // Create record
        long expiryHours = plugin.getConfigManager().getAuction().getLong("settings.expiry-hours", 48L);
        // The hours setting is turned into milliseconds: the default of 48 gives 48 × 3600 × 1000
        // = 172,800,000 ms.
        AuctionItem item = AuctionItem.create(
                player.getUniqueId(),
                player.getName(),
                price,
                expiryHours * 3600L * 1000L,
                toSell
        );

        // The listing enters the map before the database save is issued, so it shows in the GUI
        // and counts against the limit at once.
        activeAuctions.put(item.getId(), item);

        // Async DB Save
        plugin.getDatabaseManager().getAuctionDao().saveAuctionAsync(item);

        // Message & Refresh
        Map<String, String> ph = new HashMap<>();
        ph.put("item", formatItemName(toSell));
        ph.put("price", String.format("%,.2f", price));
        MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("auction.item-listed"), ph);
        SoundUtils.playSuccess(player);

        liveRefreshAllViewers();
        return true;
    }

    /**
     * Synchronized on this manager together with cancelListing. It claims the listing by removing
     * it from the map first, and each later refusal puts it back, so two buyers clicking together
     * cannot both pass this point for the same listing.
     */
    public synchronized boolean buyItem(Player buyer, AuctionItem item) {
        if (!plugin.getConfigManager().isModuleEnabled("auction")) {
            MessageUtils.send(buyer, plugin.getPrefix(), "<red>✖ <gray>The <yellow><bold>AUCTION HOUSE</bold></yellow> module is currently <red><bold>DISABLED</bold></red> in <white>auction.yml</white>!", null);
            SoundUtils.playError(buyer);
            return false;
        }

        // Check if item is still active
        if (activeAuctions.remove(item.getId()) == null) {
            MessageUtils.send(buyer, plugin.getPrefix(), "<red>✖ <gray>This item is no longer available on the Auction House! It may have already been purchased or cancelled.", null);
            SoundUtils.playError(buyer);
            return false;
        }

        // The self-purchase check comes after the claim, so the listing has to be put back here.
        if (item.getSellerUuid().equals(buyer.getUniqueId())) {
            activeAuctions.put(item.getId(), item); // revert removal
            MessageUtils.send(buyer, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("auction.cannot-buy-own"), null);
            SoundUtils.playError(buyer);
            return false;
        }

        if (!plugin.getHookManager().hasVault()) {
            activeAuctions.put(item.getId(), item); // revert removal
            MessageUtils.send(buyer, plugin.getPrefix(), "<red>✖ <gray>Economy provider not available!", null);
            SoundUtils.playError(buyer);
            return false;
        }

        // The balance is checked before any money moves, so a refusal here leaves both accounts
        // untouched.
        if (!plugin.getHookManager().getVaultHook().hasEnough(buyer, item.getPrice())) {
            activeAuctions.put(item.getId(), item); // revert removal
            Map<String, String> ph = new HashMap<>();
            ph.put("price", String.format("%,.2f", item.getPrice()));
            MessageUtils.send(buyer, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("auction.insufficient-funds"), ph);
            SoundUtils.playError(buyer);
            return false;
        }

        // 1. Delete from DB
        item.setStatus("SOLD");
        // SOLD is set on the in-memory object only; the database row is deleted rather than
        // updated.
        plugin.getDatabaseManager().getAuctionDao().deleteAuctionAsync(item.getId());

        // 2. Perform Vault transaction (Buyer loses cash, Seller gains cash - tax)
        plugin.getHookManager().getVaultHook().withdraw(buyer, item.getPrice());

        // Seller receives amount minus tax percentage
        double taxPercent = plugin.getConfigManager().getAuction().getDouble("settings.tax-percentage", 5.0);
        // With a price of 1,000 and the default 5% tax, taxAmount is 50 and the seller is paid
        // 950, while the buyer is charged the full 1,000.
        double taxAmount = item.getPrice() * (taxPercent / 100.0);
        double sellerProceeds = item.getPrice() - taxAmount;
        
        plugin.getHookManager().getVaultHook().deposit(item.getSellerUuid(), sellerProceeds);

        // 3. Give item to Buyer
        ItemStack itemStack = item.getItemStack();
        // The stack is decoded once and reused for the messages, the log and the event. Anything
        // addItem could not place is dropped at the buyer's location, so the purchase completes
        // even with a full inventory.
        HashMap<Integer, ItemStack> leftover = buyer.getInventory().addItem(itemStack);
        if (!leftover.isEmpty()) {
            for (ItemStack left : leftover.values()) {
                buyer.getWorld().dropItemNaturally(buyer.getLocation(), left);
            }
            MessageUtils.send(buyer, plugin.getPrefix(), "<yellow>⚠ <gray>Your inventory was full, so the item was dropped safely at your feet!", null);
        }

        // 4. Messages & Sound
        Map<String, String> buyerPh = new HashMap<>();
        buyerPh.put("item", formatItemName(itemStack));
        buyerPh.put("seller", item.getSellerName());
        buyerPh.put("price", String.format("%,.2f", item.getPrice()));
        MessageUtils.send(buyer, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("auction.item-purchased"), buyerPh);
        SoundUtils.playSuccess(buyer);

        // Notify seller if online
        Player sellerPlayer = Bukkit.getPlayer(item.getSellerUuid());
        if (sellerPlayer != null && sellerPlayer.isOnline()) {
            Map<String, String> sellerPh = new HashMap<>();
            sellerPh.put("item", formatItemName(itemStack));
            sellerPh.put("buyer", buyer.getName());
            // The seller's message shows the amount after tax, while the log below records the
            // full price.
            sellerPh.put("price", String.format("%,.2f", sellerProceeds));
            // The message and sound are sent through the seller's own scheduler rather than on the
            // current thread.
            SchedulerUtils.runEntitySync(sellerPlayer, () -> {
                MessageUtils.send(sellerPlayer, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("auction.item-sold-notify"), sellerPh);
                SoundUtils.playSuccess(sellerPlayer);
            });
        }

        // 5. Log Sale & Fire API Event
        plugin.getDatabaseManager().getAuctionDao().logTransactionAsync(
                formatItemName(itemStack),
                item.getSellerUuid(),
                buyer.getUniqueId(),
                item.getPrice()
        );

        // The event takes a Player as seller, so when the seller is offline the buyer is passed in
        // both positions.
        SchedulerUtils.runEntitySync(buyer, () ->
            Bukkit.getPluginManager().callEvent(new AuctionSellEvent(
                    sellerPlayer != null ? sellerPlayer : buyer, buyer, itemStack, item.getPrice()
            ))
        );

        liveRefreshAllViewers();
        return true;
    }

    /**
     * Ownership or admin permission is checked before the listing is removed, so a refusal needs
     * no revert. A cancelled listing is marked EXPIRED, the same status the expiry task writes.
     */
    public synchronized boolean cancelListing(Player player, AuctionItem item) {
        if (!plugin.getConfigManager().isModuleEnabled("auction")) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>The <yellow><bold>AUCTION HOUSE</bold></yellow> module is currently <red><bold>DISABLED</bold></red> in <white>auction.yml</white>!", null);
            return false;
        }

        boolean isAdmin = player.hasPermission("calvilio.command.ah.admin") || player.hasPermission("calvilio.*");
        if (!item.getSellerUuid().equals(player.getUniqueId()) && !isAdmin) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>You can only cancel your own auction listings!", null);
            return false;
        }

        if (activeAuctions.remove(item.getId()) == null) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>This listing is no longer active!", null);
            return false;
        }

        item.setStatus("EXPIRED");
        plugin.getDatabaseManager().getAuctionDao().updateStatusAsync(item.getId(), "EXPIRED");

        // Notify and update UI
        Map<String, String> ph = new HashMap<>();
        ph.put("item", formatItemName(item.getItemStack()));
        // The message depends on who cancelled: the seller gets the configured text, and an admin
        // cancelling another player's listing gets a fixed line naming the seller.
        if (item.getSellerUuid().equals(player.getUniqueId())) {
            MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("auction.item-cancelled"), ph);
        } else {
            MessageUtils.send(player, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✔</gradient> <gray>Admin cancelled auction listing for <yellow>" + item.getSellerName() + "</yellow>.", null);
        }
        SoundUtils.playClick(player);

        liveRefreshAllViewers();
        return true;
    }

    /**
     * Reads the player's expired listings from the database, not the map, then hands them out on
     * the player's scheduler. The exceptionally handler catches a failed load and also any
     * exception thrown in the first callback, and only logs it.
     */
    public void claimExpiredItems(Player player) {
        if (!plugin.getConfigManager().isModuleEnabled("auction")) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>The <yellow><bold>AUCTION HOUSE</bold></yellow> module is currently <red><bold>DISABLED</bold></red> in <white>auction.yml</white>!", null);
            return;
        }

        plugin.getDatabaseManager().getAuctionDao().loadExpiredAuctions(player.getUniqueId()).thenAccept(expired -> {
            if (expired.isEmpty()) {
                SchedulerUtils.runEntitySync(player, () -> {
                    MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("auction.no-expired-items"), null);
                    SoundUtils.playError(player);
                });
                return;
            }

            // Run sync to give items back to inventory
            SchedulerUtils.runEntitySync(player, () -> {
                // The filter runs on the player's thread just before handing out, so it sees every
                // id added by claims that finished before this one.
                expired.removeIf(item -> claimedExpired.contains(item.getId()));
                int claimed = 0;
                Iterator<AuctionItem> it = expired.iterator();
                while (it.hasNext()) {
                    AuctionItem item = it.next();
                    ItemStack stack = item.getItemStack();
                    // The amount is read before addItem, because the leftover map reports only
                    // what did not fit.
                    int amount = stack.getAmount();
                    HashMap<Integer, ItemStack> left = player.getInventory().addItem(stack);
                    // An item is deleted from the database only when it fits completely; a partial
                    // fit is taken back, so nothing is lost or doubled.
                    if (left.isEmpty()) {
                        claimed++;
                        claimedExpired.add(item.getId());
                        // Delete from DB
                        plugin.getDatabaseManager().getAuctionDao().deleteAuctionAsync(item.getId());
                        it.remove();
                    } else {
                        // Inventory full, stop claiming; the part that fit is taken back
                        stack.setAmount(amount - left.values().stream().mapToInt(ItemStack::getAmount).sum());
                        player.getInventory().removeItem(stack);
                        break;
                    }
                }

                if (claimed > 0) {
                    Map<String, String> ph = new HashMap<>();
                    ph.put("count", String.valueOf(claimed));
                    MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("auction.claimed-expired"), ph);
                    SoundUtils.playSuccess(player);
                } else if (expired.isEmpty()) {
                    // An earlier claim already handed out every listing this load returned.
                    MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("auction.no-expired-items"), null);
                    SoundUtils.playError(player);
                } else {
                    MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Your inventory is full! Make space before claiming.", null);
                    SoundUtils.playError(player);
                }
            });
        }).exceptionally(error -> {
            plugin.getLogger().severe("Failed to load expired auctions for " + player.getName() + ": " + error.getMessage());
            return null;
        });
    }

    /**
     * Refreshes the inventories of any players currently viewing the Auction House.
     */
    public void liveRefreshAllViewers() {
        // Does nothing while the module is disabled, so open GUIs keep showing their last
        // contents.
        if (!plugin.getConfigManager().isModuleEnabled("auction")) return;
        // Each check runs on that player's own scheduler. Only a top inventory whose holder is a
        // GuiHolder wrapping an AuctionGui is refreshed, and other open inventories are left
        // alone.
        for (Player p : Bukkit.getOnlinePlayers()) {
            SchedulerUtils.runEntitySync(p, () -> {
                if (p.getOpenInventory().getTopInventory().getHolder() instanceof GuiHolder) {
                    GuiHolder holder = (GuiHolder) p.getOpenInventory().getTopInventory().getHolder();
                    if (holder.getGui() instanceof AuctionGui) {
                        AuctionGui gui = (AuctionGui) holder.getGui();
                        gui.refresh();
                    }
                }
            });
        }
    }

    /**
     * Formats an item name from its custom display name, or from its material name.
     */
    public static String formatItemName(ItemStack item) {
        if (item == null) return "Unknown Item";
        if (item.getItemMeta() != null && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        }
        // Without a display name, the material name is used with underscores replaced by spaces,
        // so DIAMOND_SWORD becomes "DIAMOND SWORD". A null item gives "Unknown Item".
        return item.getType().name().replace('_', ' ');
    }
}
