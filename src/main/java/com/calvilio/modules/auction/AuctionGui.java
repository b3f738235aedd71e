/*
 * Builds the main auction browser. Active listings from the auction manager are filtered by
 * category and a search text, sorted, and shown 28 per page in the inner slots of a six-row grid.
 * A bottom row holds the filter, search, sort, paging, storage and refresh controls. The view
 * state (page, category, sort mode and search text) lives in fields of this screen. Each control
 * changes a field and calls refresh, which clears the inventory and runs initialize again against
 * the current listings. Clicking a listing cancels it for its seller, lets an admin remove it with
 * shift-right-click, or else opens the purchase confirmation.
 */
package com.calvilio.modules.auction;

import com.calvilio.CalviLioPlugin;
import com.calvilio.gui.BaseGui;
import com.calvilio.utilities.ChatPromptManager;
import com.calvilio.utilities.ItemBuilder;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SoundUtils;
import com.calvilio.utilities.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AuctionGui extends BaseGui {

    private final CalviLioPlugin plugin;
    private final Player player;
    /**
     * Counts from 1; initialize clamps it, so between refreshes it may hold a page that no longer
     * exists.
     */
    private int page = 1;
    /**
     * One of ALL, WEAPONS, ARMOR, TOOLS, BLOCKS or MISC, as set by cycleCategory; ALL turns the
     * category filter off.
     */
    private String categoryFilter = "ALL";
    /**
     * One of NEWEST, OLDEST, PRICE_ASC or PRICE_DESC, as set by cycleSort.
     */
    private String sortMode = "NEWEST";
    /**
     * Empty means no search. Every assignment in this class gives a non-null value, because
     * setSearchQuery maps null to empty.
     */
    private String searchQuery = "";

    public AuctionGui(CalviLioPlugin plugin, Player player) {
        // Title and row count are read from the auction config, falling back to the gradient title
        // and 6 rows.
        super(plugin.getConfigManager().getAuction().getString("gui.title", "<gradient:#FFD700:#FFA500><bold>ᴀᴜᴄᴛɪᴏɴ ʜᴏᴜsᴇ</bold></gradient>"), plugin.getConfigManager().getAuction().getInt("gui.rows", 6));
        this.plugin = plugin;
        this.player = player;
    }

    /**
     * Does not redraw; the new query takes effect on the next initialize.
     */
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery != null ? searchQuery : "";
    }

    @Override
    public void initialize(Player player) {
        // The config value must match a Material constant name exactly, since Material.valueOf
        // throws IllegalArgumentException otherwise.
        drawBorder(Material.valueOf(plugin.getConfigManager().getAuction().getString("gui.border", "YELLOW_STAINED_GLASS_PANE")));

        // Retrieve, search, filter, and sort active listings
        List<AuctionItem> items = plugin.getAuctionManager().getActiveListings().stream()
                .filter(i -> categoryFilter.equals("ALL") || i.getCategory().equalsIgnoreCase(categoryFilter))
                .filter(i -> searchQuery.isEmpty()
                        || AuctionManager.formatItemName(i.getItemStack()).toLowerCase().contains(searchQuery.toLowerCase())
                        || i.getSellerName().toLowerCase().contains(searchQuery.toLowerCase()))
                .collect(Collectors.toList());

        // Newest and oldest both order by expiry time: NEWEST puts the latest expiry first and
        // OLDEST the soonest. Any unknown mode falls to NEWEST.
        switch (sortMode) {
            case "PRICE_ASC":
                items.sort(Comparator.comparingDouble(AuctionItem::getPrice));
                break;
            case "PRICE_DESC":
                items.sort(Comparator.comparingDouble(AuctionItem::getPrice).reversed());
                break;
            case "OLDEST":
                items.sort(Comparator.comparingLong(AuctionItem::getExpiryTime));
                break;
            case "NEWEST":
            default:
                items.sort(Comparator.comparingLong(AuctionItem::getExpiryTime).reversed());
                break;
        }

        int maxSlotsPerPage = 28;
        // Example: 57 matching listings give ceil(57/28) = 3 pages. Zero listings still give 1
        // page, so the clamp below always has a valid target.
        int maxPages = Math.max(1, (int) Math.ceil((double) items.size() / maxSlotsPerPage));
        
        // Clamp page to valid page range
        if (page > maxPages) page = maxPages;
        if (page < 1) page = 1;

        // The 28 inner slots of rows two to five, one per listing, matching maxSlotsPerPage.
        int[] displaySlots = {
                10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };

        // The lore points to right-clicking the search icon, which clears only the search text and
        // leaves the category filter in place.
        if (items.isEmpty()) {
            setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name("<red><bold>NO AUCTIONS FOUND</bold></red>")
                    .lore(Arrays.asList(
                            "<dark_gray>No Matching Listings</dark_gray>",
                            "",
                            "<gray>There are currently no active items matching",
                            "<gray>your selected category and search filters.",
                            "",
                            "<yellow>Filter: <white>" + categoryFilter,
                            "<yellow>Search: <white>" + (searchQuery.isEmpty() ? "None" : searchQuery),
                            "",
                            "<green>▶ Right-Click the Search icon below to reset filters"
                    ))
                    .build());
        } else {
            // Example: page 3 starts at index 56, so with 57 listings only slot 10 gets a listing
            // and the other 27 slots are left for the filler.
            int startIndex = (page - 1) * maxSlotsPerPage;
            for (int i = 0; i < displaySlots.length; i++) {
                int slot = displaySlots[i];
                int itemIndex = startIndex + i;
                if (itemIndex < items.size()) {
                    AuctionItem ai = items.get(itemIndex);
                    // The lore goes on a clone, so the listing's own stack keeps its original
                    // lore.
                    ItemStack copy = ai.getItemStack().clone();

                    List<String> lore = new ArrayList<>();
                    lore.add("<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>");
                    lore.add("<gray>Seller: <yellow>" + ai.getSellerName());
                    lore.add("<gray>Price: <green>$" + String.format("%,.2f", ai.getPrice()));
                    lore.add("<gray>Category: <white>" + ai.getCategory());
                    lore.add("<gray>Expires in: <yellow>" + TimeUtils.formatMillis(ai.getRemainingMillis()));
                    lore.add("<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>");
                    
                    // The seller check comes first, so an admin looking at their own listing sees
                    // the cancel line rather than the admin lines.
                    if (ai.getSellerUuid().equals(player.getUniqueId())) {
                        lore.add("<red>▶ Click to CANCEL and claim listing</red>");
                    } else if (player.hasPermission("calvilio.command.ah.admin") || player.hasPermission("calvilio.*")) {
                        lore.add("<green>▶ Left-Click to BUY item ($" + String.format("%,.2f", ai.getPrice()) + ")</green>");
                        lore.add("<red>▶ Shift-Right-Click to ADMIN REMOVE</red>");
                    } else {
                        lore.add("<green>▶ Click to BUY item ($" + String.format("%,.2f", ai.getPrice()) + ")</green>");
                    }

                    ItemStack display = ItemBuilder.of(copy).lore(lore).build();

                    // The seller cancels with any click, and an admin needs shift plus right click
                    // to remove someone else's listing. Every other click opens the confirmation
                    // screen, an admin's plain right click included.
                    setItem(slot, display, event -> {
                        if (ai.getSellerUuid().equals(player.getUniqueId())) {
                            plugin.getAuctionManager().cancelListing(player, ai);
                        } else if ((player.hasPermission("calvilio.command.ah.admin") || player.hasPermission("calvilio.*")) && event.isShiftClick() && event.isRightClick()) {
                            plugin.getAuctionManager().cancelListing(player, ai);
                        } else {
                            AuctionBuyConfirmGui confirmGui = new AuctionBuyConfirmGui(plugin, player, ai);
                            confirmGui.open(player);
                        }
                    });
                }
            }
        }

        // --- CONTROL SLOTS (Row 6) ---
        // Category Filter Toggle
        setItem(45, ItemBuilder.of(Material.HOPPER)
                .name("<gradient:#FFD700:#FFA500><bold>FILTER CATEGORY</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>Auction Filter</dark_gray>",
                        "",
                        "<gray>Current Filter: <yellow><bold>" + categoryFilter + "</bold></yellow>",
                        "",
                        "<green>▶ Click to cycle category filter",
                        "<dark_gray>(ALL -> WEAPONS -> ARMOR -> TOOLS -> BLOCKS -> MISC)</dark_gray>"
                ))
                .build(), event -> {
            // Changing the filter returns to page 1, since the old page number may not exist in
            // the new result set.
            categoryFilter = cycleCategory(categoryFilter);
            page = 1;
            refresh();
            SoundUtils.playClick(player);
        });

        // Search Trigger
        setItem(46, ItemBuilder.of(Material.NAME_TAG)
                .name("<gradient:#00FFAA:#0088FF><bold>SEARCH ITEMS</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>Search Filter</dark_gray>",
                        "",
                        "<gray>Current Query: <yellow><bold>" + (searchQuery.isEmpty() ? "None" : searchQuery) + "</bold></yellow>",
                        "",
                        "<green>▶ Left-Click to Search via Chat prompt",
                        "<red>▶ Right-Click to Reset search query"
                ))
                .glow(!searchQuery.isEmpty())
                .build(), event -> {
            // Right-click clears the query in place. Any other click closes the screen so the
            // player can type, then starts a chat prompt of type AUCTION_SEARCH.
            if (event.isRightClick()) {
                searchQuery = "";
                page = 1;
                refresh();
                SoundUtils.playClick(player);
            } else {
                player.closeInventory();
                ChatPromptManager.prompt(player, ChatPromptManager.PromptType.AUCTION_SEARCH);
                MessageUtils.send(player, plugin.getPrefix(), "<yellow>Type your search keyword in chat within 30 seconds (or type 'cancel'):", null);
                SoundUtils.playClick(player);
            }
        });

        // Sort Mode Toggle
        setItem(47, ItemBuilder.of(Material.COMPARATOR)
                .name("<gradient:#00FF7F:#00FA9A><bold>SORT LISTINGS</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>Sorting Mode</dark_gray>",
                        "",
                        "<gray>Current Mode: <yellow><bold>" + formatSortMode(sortMode) + "</bold></yellow>",
                        "",
                        "<green>▶ Click to cycle sort order",
                        "<dark_gray>(NEWEST -> OLDEST -> PRICE LOW->HIGH -> PRICE HIGH->LOW)</dark_gray>"
                ))
                .build(), event -> {
            sortMode = cycleSort(sortMode);
            page = 1;
            refresh();
            SoundUtils.playClick(player);
        });

        // Page Controls - Previous
        if (page > 1) {
            setItem(48, ItemBuilder.of(Material.ARROW)
                    .name("<yellow><bold>« PREVIOUS PAGE (" + (page - 1) + " / " + maxPages + ")</bold></yellow>")
                    .lore(Arrays.asList("<gray>Click to view page " + (page - 1) + "."))
                    .build(), event -> {
                page--;
                refresh();
                SoundUtils.playClick(player);
            });
        }

        // Expired Items Storage
        long myActive = plugin.getAuctionManager().getPlayerActiveCount(player.getUniqueId());
        setItem(49, ItemBuilder.of(Material.CHEST)
                .name("<gradient:#FFD700:#FFA500><bold>EXPIRED & CANCELLED ITEMS</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>Storage & Management</dark_gray>",
                        "",
                        "<gray>Your Active Listings: <green>" + myActive,
                        "<gray>Unclaimed Expired Items: <yellow>Check Storage",
                        "",
                        "<yellow>▶ Click to open Expired Items Storage"
                ))
                .build(), event -> {
            // Each click builds a new expired-items screen.
            AuctionExpiredGui expGui = new AuctionExpiredGui(plugin, player);
            expGui.open(player);
        });

        // Page Controls - Next
        if (page < maxPages) {
            setItem(50, ItemBuilder.of(Material.ARROW)
                    .name("<yellow><bold>NEXT PAGE (" + (page + 1) + " / " + maxPages + ") »</bold></yellow>")
                    .lore(Arrays.asList("<gray>Click to view page " + (page + 1) + "."))
                    .build(), event -> {
                page++;
                refresh();
                SoundUtils.playClick(player);
            });
        }

        // Refresh Button
        setItem(53, ItemBuilder.of(Material.CLOCK)
                .name("<green><bold>REFRESH MENU</bold></green>")
                .lore(Arrays.asList(
                        "<gray>Total Listings: <yellow>" + items.size(),
                        "",
                        "<green>▶ Click to refresh market listings"
                ))
                .build(), event -> {
            // Refresh reads the active listings again, so new and sold items show up while the
            // current filter, sort and page stay.
            refresh();
            SoundUtils.playClick(player);
        });

        // The filler goes in last, so it only takes slots that no listing or control has claimed.
        fillEmptySlots(Material.GRAY_STAINED_GLASS_PANE);
    }

    public void refresh() {
        // Clearing first drops controls that may no longer apply, such as the next arrow on what
        // has become the last page.
        inventory.clear();
        initialize(player);
    }

    /**
     * Steps through the fixed category order and wraps MISC back to ALL; any unrecognised value
     * restarts at ALL.
     */
    private String cycleCategory(String current) {
        switch (current) {
            case "ALL": return "WEAPONS";
            case "WEAPONS": return "ARMOR";
            case "ARMOR": return "TOOLS";
            case "TOOLS": return "BLOCKS";
            case "BLOCKS": return "MISC";
            case "MISC": return "ALL";
            default: return "ALL";
        }
    }

    /**
     * Cycles NEWEST, OLDEST, PRICE_ASC, PRICE_DESC and back; any unknown value restarts at NEWEST.
     */
    private String cycleSort(String current) {
        switch (current) {
            case "NEWEST": return "OLDEST";
            case "OLDEST": return "PRICE_ASC";
            case "PRICE_ASC": return "PRICE_DESC";
            case "PRICE_DESC": return "NEWEST";
            default: return "NEWEST";
        }
    }

    /**
     * Turns a sort mode into the label shown on the comparator button, treating unknown modes as
     * Newest First.
     */
    private String formatSortMode(String mode) {
        switch (mode) {
            case "PRICE_ASC": return "Price: Low to High";
            case "PRICE_DESC": return "Price: High to Low";
            case "OLDEST": return "Oldest First";
            case "NEWEST":
            default: return "Newest First";
        }
    }
}
