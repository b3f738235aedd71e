/*
 * Drives the auction house through scripted player commands and GUI clicks, then checks chat
 * lines, slot contents, balances and the rows in the plugin's SQLite file. The helpers at the top
 * wrap the script runner: sell gives an item and then lists it, query reads the database over its
 * own JDBC connection, and settings rewrites auction.yml and reloads. The first group of tests
 * follows whole jobs (selling, browsing, buying, cancelling, expiry and restart). The second pins
 * down the rules under them: price bounds, listing limits, paging, tax, full inventories and
 * double claims. Under the default sort, the newest listing takes slot 10 of the main screen.
 */
package com.calvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvilio.api.events.AuctionSellEvent;
import com.calvilio.modules.auction.AuctionItem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.Server;

class AuctionTest extends ServerTestBase {

    /**
     * Joins the script's output into one string, so contains() can match any line and a failing
     * assert prints the whole transcript.
     */
    private String out(String... lines) {
        return String.join("\n", run(lines));
    }

    /**
     * Each player who joins also gets calvilio.bypass.cooldown, because the tests send /ah
     * commands back to back.
     */
    private void join(String... names) {
        for (String n : names) run("join " + n, "perm " + n + " calvilio.bypass.cooldown");
    }

    /**
     * The item is given first so it is in the main hand when /ah sell runs, and the returned text
     * covers both steps, so a refusal shows up in it.
     */
    private String sell(String who, String material, int amount, String price) {
        return out(who + ": give " + material + " " + amount, who + ": /ah sell " + price);
    }

    /**
     * Reads the plugin's SQLite file directly. Each row becomes its columns joined by "|", and
     * rows are joined by newlines, so one listing reads as "Alice|100.0|WEAPONS|ACTIVE". An empty
     * table gives "", which the buy and double-claim tests compare against.
     */
    private String query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataFile("calvilio_data.db"));
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<String> cols = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) cols.add(rs.getString(i));
                rows.add(String.join("|", cols));
            }
        }
        return String.join("\n", rows);
    }

    /**
     * Adds up the amounts of every stack of that type and skips empty slots, so 64 gold in one
     * slot and 10 in another count as 74.
     */
    private int count(String who, Material type) {
        int n = 0;
        for (ItemStack i : player(who).getInventory().getContents()) if (i != null && i.getType() == type) n += i.getAmount();
        return n;
    }

    /**
     * Balances are looked up by the offline UUID built from the name, the same id the sale log
     * stores for the seller and the buyer.
     */
    private double balance(String name) {
        return server.getEconomy().getBalance(Server.offlineUuid(name));
    }

    /**
     * The argument must already be indented two spaces, because it is appended under "settings:".
     * The reload afterwards makes the plugin read the new file. The checked exception is wrapped
     * so that callers need no throws clause.
     */
    private void settings(String yaml) {
        try {
            writeConfig("auction.yml", "enabled: true\nsettings:\n" + yaml);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        run("console: /calvilio reload");
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    void sellListsTheItemInHand() throws Exception {
        join("Alice");
        String out = sell("Alice", "DIAMOND_SWORD", 1, "100");
        // The message shows the material with its underscore turned into a space and the price
        // with two decimals. The stored row keeps 100.0 and the WEAPONS category.
        assertTrue(out.contains("[Alice] CalviLio » ✔ Listed DIAMOND SWORD on the Auction House for $100.00!"), out);
        assertTrue(player("Alice").getInventory().getItemInMainHand().getType().isAir());
        // The query runs without any wait, so this asserts the row is already in the file once the
        // command's output comes back.
        assertEquals("Alice|100.0|WEAPONS|ACTIVE", query("SELECT seller_name, price, category, status FROM calvilio_auctions"));
    }

    @Test
    void browseShowsListingsFiltersSearchesSortsAndRefreshesOtherViewers() {
        join("Alice", "Bob", "Carol");
        sell("Alice", "DIAMOND_SWORD", 1, "100");
        sell("Bob", "APPLE", 5, "15");
        String out = out("Carol: /ah", "Carol: view", "Carol: view 10");
        // Bob's apples were listed after Alice's sword but take slot 10, so the default order puts
        // the newest listing first. Slot 53 holds the refresh clock.
        assertTrue(out.contains("10: APPLE x5") && out.contains("11: DIAMOND_SWORD x1") && out.contains("53: CLOCK x1 \"REFRESH MENU\""), out);
        // "view 10" prints the lore of slot 10. The expiry line is matched without its seconds, so
        // it passes during the listing's first minute whatever the seconds show.
        assertTrue(out.contains("| Seller: Bob") && out.contains("| Price: $15.00") && out.contains("| Category: MISC")
                && out.contains("| Expires in: 1d 23h 59m"), out);

        // One press of slot 45 moves the category filter to one that keeps the sword and hides the
        // apples.
        out = out("Carol: click 45", "Carol: view");
        assertTrue(out.contains("10: DIAMOND_SWORD x1") && !out.contains("APPLE"), out);
        // Six presses in all bring the category filter back round to showing both listings. Two
        // presses of slot 47 bring the sort back to apples first.
        out = out("Carol: click 45", "Carol: click 45", "Carol: click 45", "Carol: click 45", "Carol: click 45", "Carol: click 47", "Carol: click 47", "Carol: view");
        assertTrue(out.contains("10: APPLE x5") && out.contains("11: DIAMOND_SWORD x1"), out);
        // A third press of slot 47 moves to an order that puts the sword first.
        out = out("Carol: click 47", "Carol: view");
        assertTrue(out.contains("10: DIAMOND_SWORD x1") && out.contains("11: APPLE x5"), out);

        // Slot 46 asks for a keyword in chat. Carol's next chat line, "bob", is taken as the
        // search and is not broadcast, which the missing "<Carol>" line checks. The search matches
        // the seller's name, so only Bob's apples stay.
        out = out("Carol: click 46", "Carol: bob", "Carol: view");
        assertTrue(out.contains("[Carol] CalviLio » Type your search keyword in chat within 30 seconds (or type 'cancel'):"), out);
        assertTrue(out.contains("[Carol] CalviLio » 🔍 Filtering Auction House by: bob") && !out.contains("<Carol>"), out);
        assertTrue(out.contains("10: APPLE x5") && !out.contains("DIAMOND_SWORD"), out);
        // Right-clicking the search button drops the search, and the sword comes back.
        out = out("Carol: click 46 right", "Carol: view");
        assertTrue(out.contains("DIAMOND_SWORD"), out);

        // Bob's new listing shows up when Carol just prints her open view again, without reopening
        // the menu.
        sell("Bob", "GOLD_INGOT", 2, "50");
        out = out("Carol: view");
        assertTrue(out.contains("GOLD_INGOT x2"), out);
        // After the refresh at slot 53, slot 49 switches to the screen of expired and cancelled
        // items, recognised by its small-caps title.
        out = out("Carol: click 53", "Carol: click 49", "Carol: view");
        assertTrue(out.contains("\"ᴇxᴘɪʀᴇᴅ / ᴄᴀɴᴄᴇʟʟᴇᴅ ɪᴛᴇᴍs\""), out);
    }

    @Test
    void buyTakesThePriceGivesTheSellerThePriceLessTaxAndTheBuyerTheItem() throws Exception {
        // A CopyOnWriteArrayList lets the test thread read the events on whatever thread the
        // listener is called.
        List<AuctionSellEvent> sold = new CopyOnWriteArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(AuctionSellEvent e) {
                sold.add(e);
            }
        }, plugin());
        join("Alice", "Carol");
        run("money Carol 500");
        sell("Alice", "DIAMOND", 3, "100");
        // Clicking a listing opens a confirmation screen instead of buying at once: confirm at 11,
        // the item at 13, cancel at 15.
        String out = out("Carol: /ah", "Carol: click 10", "Carol: view");
        assertTrue(out.contains("11: LIME_CONCRETE x1 \"✔ CONFIRM PURCHASE\"") && out.contains("13: DIAMOND x3")
                && out.contains("15: RED_CONCRETE x1 \"✖ CANCEL PURCHASE\""), out);
        out = out("Carol: click 11");
        assertTrue(out.contains("[Carol] CalviLio » ✔ You bought DIAMOND from Alice for $100.00!"), out);
        // A $100 sale pays the seller $95, so the default tax is 5%. The buyer still pays the full
        // $100: 500 − 100 = 400.
        assertTrue(out.contains("[Alice] CalviLio » ✦ Carol bought your DIAMOND! You received $95.00 after tax."), out);
        assertEquals(400.0, balance("Carol"));
        assertEquals(95.0, balance("Alice"));
        assertEquals(3, count("Carol", Material.DIAMOND));
        // A sold listing is deleted from calvilio_auctions, not marked. calvilio_auction_logs gets
        // one row with both UUIDs and the full price of 100.0.
        assertEquals("", query("SELECT id FROM calvilio_auctions"));
        assertEquals("DIAMOND|" + Server.offlineUuid("Alice") + "|" + Server.offlineUuid("Carol") + "|100.0",
                query("SELECT item_name, seller_uuid, buyer_uuid, price FROM calvilio_auction_logs"));
        // The event fires once for the sale and carries the full price, not the seller's share
        // after tax.
        assertEquals(1, sold.size());
        assertEquals("Alice", sold.get(0).getSeller().getName());
        assertEquals(100.0, sold.get(0).getPrice());
    }

    @Test
    void ownerCancelsAdminRemovesAndTheSellerClaimsOneOrAllBack() throws Exception {
        join("Alice", "Bob", "Dave");
        run("perm Dave calvilio.command.ah.admin");
        sell("Alice", "DIAMOND_SWORD", 1, "100");
        sell("Bob", "APPLE", 5, "15");
        sell("Bob", "GOLD_INGOT", 2, "30");
        // Bob's two newer listings take slots 10 and 11, so Alice's sword is at 12. Clicking your
        // own listing cancels it instead of opening the purchase screen.
        String out = out("Alice: /ah", "Alice: click 12");
        assertTrue(out.contains("[Alice] CalviLio » ✔ Your listing for DIAMOND SWORD was cancelled. Claim it back with /ah expired."), out);
        // An admin's shift-right-click removes a listing from the admin screen and also from the
        // plain /ah screen. Each time, slot 10 holds one of Bob's remaining listings.
        out = out("Dave: /ah admin", "Dave: click 10 shift-right", "Dave: /ah", "Dave: click 10 shift-right");
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the exact count of the message, here two.
        assertEquals(2, out.split("Admin cancelled auction listing for Bob", -1).length - 1, out);
        assertTrue(plugin().getAuctionManager().getActiveListings().isEmpty());
        // Cancelling and admin removal both keep the row with status EXPIRED, which is what lets
        // the items be claimed back later.
        assertEquals("EXPIRED\nEXPIRED\nEXPIRED", query("SELECT status FROM calvilio_auctions"));

        out = out("Bob: /ah expired", "Bob: view");
        // In the expired screen, Bob's older apples come before his gold, and slot 40 holds the
        // claim-all minecart.
        assertTrue(out.contains("10: APPLE x5") && out.contains("11: GOLD_INGOT x2") && out.contains("40: CHEST_MINECART"), out);
        // Clicking one stored item hands back only that stack, and the next one moves up to slot
        // 10.
        out = out("Bob: click 10", "Bob: view");
        assertTrue(out.contains("10: GOLD_INGOT x2") && !out.contains("APPLE"), out);
        assertEquals(5, count("Bob", Material.APPLE));
        assertEquals(0, count("Bob", Material.GOLD_INGOT));
        // /ah claim opens the same screen. Slot 40 hands back every stored item at once; Alice had
        // one.
        out = out("Alice: /ah claim", "Alice: click 40");
        assertTrue(out.contains("[Alice] CalviLio » ✔ Claimed 1 expired item(s) back into your inventory!"), out);
        assertEquals(1, count("Alice", Material.DIAMOND_SWORD));
        // A claimed item's row is deleted, so only Bob's unclaimed gold row is left.
        assertEquals("Bob|EXPIRED|MISC", query("SELECT seller_name, status, category FROM calvilio_auctions"));
        // Slot 44 of the expired screen leads back to the main auction house screen.
        out = out("Alice: /ah expired", "Alice: click 44", "Alice: view");
        assertTrue(out.contains("\"ᴀᴜᴄᴛɪᴏɴ ʜᴏᴜsᴇ\""), out);
    }

    @Test
    void aListingPastItsExpiryLeavesWithinSecondsAndItsSellerIsTold() throws Exception {
        // An expiry of zero hours makes the listing due as soon as it is created, so only the
        // delay of the background expiry check is being measured.
        settings("  expiry-hours: 0\n");
        join("Alice");
        sell("Alice", "DIRT", 10, "20");
        // Polls at most fifty times, each after "wait 0.2", and stops as soon as the joined
        // transcript mentions the expiry.
        for (int i = 0; i < 50 && !String.join("\n", server.getTranscript()).contains("has expired"); i++) run("wait 0.2");
        // Polling used a substring search on the joined text. This check needs the exact
        // transcript line.
        assertTrue(server.getTranscript().contains("[Alice] CalviLio » ✖ Your listing for DIRT has expired. Claim it back with /ah expired."));
        assertTrue(plugin().getAuctionManager().getActiveListings().isEmpty());
        assertEquals("EXPIRED", query("SELECT status FROM calvilio_auctions"));
    }

    @Test
    void activeListingsKeepNameLoreAndAmountOverARestartAndExpiredOnesWaitInStorage() {
        join("Alice", "Bob", "Carol");
        // The diamonds get a custom name and lore before they are listed, so the restart must keep
        // item meta and not just material and amount.
        run("money Carol 500", "Alice: give DIAMOND 3");
        ItemStack hand = player("Alice").getInventory().getItemInMainHand();
        ItemMeta meta = hand.getItemMeta();
        meta.displayName(Component.text("Shiny"));
        meta.lore(List.of(Component.text("from the mine")));
        hand.setItemMeta(meta);
        run("Alice: /ah sell 50");
        sell("Bob", "GOLD_INGOT", 2, "30");
        // Slot 10 holds Bob's newest listing, his own gold, so this click cancels it before the
        // restart.
        run("Bob: /ah", "Bob: click 10", "restart");

        // Carol buys through slot 10 and the confirm button at 11. "inv" prints her inventory so
        // the lore line can be checked.
        String out = out("Carol: /ah", "Carol: view", "Carol: click 10", "Carol: click 11", "Carol: inv");
        // After the restart the named diamond is the only active listing; the cancelled gold is
        // not back on sale.
        assertTrue(out.contains("10: DIAMOND x3 \"Shiny\"") && !out.contains("GOLD_INGOT"), out);
        assertTrue(out.contains("0: DIAMOND x3 \"Shiny\"\n>     | from the mine"), out);
        out = out("Bob: /ah expired", "Bob: view");
        // The cancelled gold is still in Bob's expired storage after the restart.
        assertTrue(out.contains("10: GOLD_INGOT x2"), out);
        // /ah history only prints a notice, and an unknown subcommand falls back to the help text.
        out = out("Bob: /ah history", "Bob: /ah nonsense");
        assertTrue(out.contains("[Bob] CalviLio » ✦ Auction history logs are saved asynchronously in your database."), out);
        assertTrue(out.contains("[Bob] ᴀᴜᴄᴛɪᴏɴ ʜᴏᴜsᴇ ʜᴇʟᴘ") && out.contains("[Bob]  /ah sell <price> - List item in hand for sale"), out);
    }

    // ---------------------------------------------------------------- the rules they rest on

    @Test
    void sellRefusesNoItemABadOrMissingPriceAndBlacklistedMaterials() {
        join("Alice");
        // The refusals come in turn: no item held, blacklisted bedrock, and then, with dirt in
        // hand, a non-number, a missing price and two prices out of range.
        String out = out("Alice: /ah sell 100", "Alice: give BEDROCK 1", "Alice: /ah sell 100", "Alice: give DIRT 1",
                "Alice: /ah sell abc", "Alice: /ah sell", "Alice: /ah sell 9.99", "Alice: /ah sell 1000000001");
        assertTrue(out.contains("[Alice] CalviLio » ✖ You must hold an item in your main hand to list it for sale!"), out);
        assertTrue(out.contains("[Alice] CalviLio » ✖ This item material (BEDROCK) is blacklisted from the Auction House!"), out);
        assertTrue(out.contains("[Alice] CalviLio » ✖ Invalid price number!"), out);
        assertTrue(out.contains("[Alice] CalviLio » ✖ Usage: /ah sell <price>"), out);
        // 9.99 is below the $10 floor and 1,000,000,001 is just over the billion cap, so the range
        // message must appear twice. The regex escapes "$" and ".".
        assertEquals(2, out.split("Price must be between \\$10\\.00 and \\$1,000,000,000\\.00!", -1).length - 1, out);
        // None of the refusals takes the dirt from Alice's hand or creates a listing.
        assertEquals(Material.DIRT, player("Alice").getInventory().getItemInMainHand().getType());
        assertTrue(plugin().getAuctionManager().getActiveListings().isEmpty());
    }

    @Test
    void fiveListingsByDefaultAndTheListingNodesRaiseTheLimit() {
        join("Alice");
        // Five listings fill the default allowance, so the sixth is refused.
        for (int i = 0; i < 5; i++) sell("Alice", "DIRT", 1, "20");
        assertTrue(sell("Alice", "DIRT", 1, "20").contains("maximum limit of 5 active"));
        // Each node raises the cap to its number, counted against all active listings, so after
        // listings.10 only five more fit.
        run("perm Alice calvilio.auction.listings.10");
        for (int i = 0; i < 5; i++) sell("Alice", "DIRT", 1, "20");
        assertTrue(sell("Alice", "DIRT", 1, "20").contains("maximum limit of 10 active"));
        run("perm Alice calvilio.auction.listings.15");
        for (int i = 0; i < 5; i++) sell("Alice", "DIRT", 1, "20");
        assertTrue(sell("Alice", "DIRT", 1, "20").contains("maximum limit of 15 active"));
        // With the unlimited node a sixteenth listing goes through: 5 + 5 + 5 + 1 = 16.
        run("perm Alice calvilio.auction.listings.unlimited");
        assertTrue(sell("Alice", "DIRT", 1, "20").contains("Listed DIRT"));
        assertEquals(16, plugin().getAuctionManager().getPlayerActiveCount(player("Alice").getUniqueId()));
    }

    @Test
    void twentyEightListingsAPageWithPreviousAndNext() {
        join("Alice", "Carol");
        run("perm Alice calvilio.auction.listings.unlimited");
        for (int i = 0; i < 30; i++) sell("Alice", "DIRT", 1, "20");
        String out = out("Carol: /ah", "Carol: view");
        // A page holds 28 listings and the 28th sits at slot 43. Slot 50 holds the next-page arrow
        // reading 2 / 2, and the first page has no previous arrow at 48.
        assertTrue(out.contains("43: DIRT") && out.contains("50: ARROW x1 \"NEXT PAGE (2 / 2) »\"") && !out.contains("48: ARROW"), out);
        out = out("Carol: click 50", "Carol: view");
        // Page two holds the remaining 30 − 28 = 2 listings, in slots 10 and 11, and shows the
        // previous arrow at 48.
        assertTrue(out.contains("11: DIRT") && !out.contains("12: DIRT") && out.contains("48: ARROW x1 \"« PREVIOUS PAGE (1 / 2)\""), out);
        out = out("Carol: click 48", "Carol: view");
        assertTrue(out.contains("43: DIRT"), out);
    }

    @Test
    void taxComesFromAuctionYml() {
        // A 10% tax set in auction.yml replaces the default: of a $200 sale the seller gets $180,
        // and the buyer pays the full $200.
        settings("  tax-percentage: 10\n");
        join("Alice", "Carol");
        run("money Carol 500");
        sell("Alice", "DIAMOND", 1, "200");
        String out = out("Carol: /ah", "Carol: click 10", "Carol: click 11");
        assertTrue(out.contains("You received $180.00 after tax."), out);
        assertEquals(300.0, balance("Carol"));
        assertEquals(180.0, balance("Alice"));
    }

    @Test
    void buyingRefusesTooLittleMoneyAndOwnListingsAndDropsWhatDoesNotFit() throws Exception {
        join("Alice", "Carol");
        run("money Carol 50");
        sell("Alice", "APPLE", 2, "100");
        // With $50 and a $100 price, slot 11 of the confirmation screen becomes an
        // insufficient-funds button naming the $50 gap. Clicking it buys nothing, leaves her
        // balance as it was and keeps the screen open.
        String out = out("Carol: /ah", "Carol: click 10", "Carol: view 11", "Carol: click 11", "Carol: view");
        assertTrue(out.contains("RED_CONCRETE x1 \"✖ INSUFFICIENT FUNDS\"") && out.contains("You need $50.00 more!"), out);
        assertTrue(out.contains("ᴄᴏɴғɪʀᴍ ᴘᴜʀᴄʜᴀsᴇ") && balance("Carol") == 50.0, out);
        // Her balance is cut to $10 after the confirmation screen opens, so the confirm click
        // checks the funds again and refuses.
        run("money Carol 500", "Carol: /ah", "Carol: click 10", "money Carol 10");
        assertTrue(out("Carol: click 11").contains("[Carol] CalviLio » ✖ You need $100.00 to buy this item!"));

        AuctionItem own = plugin().getAuctionManager().getActiveListings().get(0);
        run("money Alice 500");
        // Calling buyItem directly on the main thread reaches the own-listing check with a buyer
        // who has enough money.
        server.getThreads().callOnMain(() -> plugin().getAuctionManager().buyItem(player("Alice"), own));
        assertTrue(String.join("\n", server.getTranscript()).contains("[Alice] CalviLio » ✖ You cannot buy your own listing!"));

        run("money Carol 500");
        // Thirty-six swords, which do not stack, fill every storage slot, so the bought apples
        // cannot fit.
        for (int i = 0; i < 36; i++) run("Carol: give DIAMOND_SWORD 1");
        out = out("Carol: /ah", "Carol: click 10", "Carol: click 11");
        // The purchase still goes through, and the two apples appear as one dropped item entity in
        // her world.
        assertTrue(out.contains("[Carol] CalviLio » ⚠ Your inventory was full, so the item was dropped safely at your feet!"), out);
        assertTrue(player("Carol").getWorld().getEntities().stream()
                .anyMatch(e -> e instanceof Item item && item.getItemStack().getType() == Material.APPLE && item.getItemStack().getAmount() == 2));
    }

    @Test
    void claimingIntoANearlyFullInventoryTakesBackWhatFitAndKeepsTheStoredItem() throws Exception {
        join("Dave");
        sell("Dave", "GOLD_INGOT", 64, "30");
        // Dave lists all 64 gold and cancels, so those 64 wait in storage. He then gets 54 + 35 ×
        // 64 = 2294 gold, which fills all 36 slots and leaves room for only 10 more.
        run("Dave: /ah", "Dave: click 10", "Dave: give GOLD_INGOT 54");
        for (int i = 0; i < 35; i++) run("Dave: give GOLD_INGOT 64");
        assertEquals(2294, count("Dave", Material.GOLD_INGOT));
        String out = out("Dave: /ah expired", "Dave: click 10", "Dave: view 10");
        // A stack of 64 does not fit in that room, so the single claim is refused, the inventory
        // is unchanged and the gold stays in slot 10.
        assertTrue(out.contains("[Dave] CalviLio » ✖ Your inventory is full!") && out.contains("slot 10: GOLD_INGOT x64"), out);
        assertEquals(2294, count("Dave", Material.GOLD_INGOT));
        // Claim-all refuses in the same way, and the row stays EXPIRED.
        assertTrue(out("Dave: click 40").contains("[Dave] CalviLio » ✖ Your inventory is full! Make space before claiming."));
        assertEquals(2294, count("Dave", Material.GOLD_INGOT));
        assertEquals("EXPIRED", query("SELECT status FROM calvilio_auctions"));
    }

    @Test
    void claimingTwiceWithinOneTickHandsEachItemBackOnce() throws Exception {
        join("Dave");
        sell("Dave", "GOLD_INGOT", 10, "30");
        sell("Dave", "APPLE", 5, "15");
        // Both listings are cancelled from slot 10 in turn, and the expired screen is left open
        // for the clicks below.
        run("Dave: /ah", "Dave: click 10", "Dave: /ah", "Dave: click 10", "Dave: /ah expired");
        Player dave = player("Dave");
        // Two click events on slot 10 are fired inside one main-thread call, so both land in the
        // same tick.
        server.getThreads().callOnMain(() -> {
            InventoryView view = dave.getOpenInventory();
            for (int i = 0; i < 2; i++) Bukkit.getPluginManager().callEvent(new InventoryClickEvent(view, 10, ClickType.LEFT));
            return null;
        });
        // "wait 0" gives queued work a turn before counting. Exactly 10 gold means the second
        // click handed nothing back.
        run("wait 0");
        assertEquals(10, count("Dave", Material.GOLD_INGOT));
        server.getThreads().callOnMain(() -> {
            // The same holds for two claimExpiredItems calls in one tick: the apples come back
            // once, and both rows are gone.
            for (int i = 0; i < 2; i++) plugin().getAuctionManager().claimExpiredItems(dave);
            return null;
        });
        run("wait 0");
        assertEquals(5, count("Dave", Material.APPLE));
        assertEquals("", query("SELECT id FROM calvilio_auctions"));
    }

    @Test
    void onlyAuctionAdminsGetTheAdminScreen() {
        join("Bob");
        String out = out("Bob: /ah admin");
        // Without calvilio.command.ah.admin the command is refused, and no window is left open.
        assertTrue(out.contains("[Bob] CalviLio » ✖ You lack the required permission: calvilio.command.ah.admin"), out);
        assertFalse(player("Bob").hasWindowOpen());
    }

    @Test
    void categoriesFollowTheMaterial() {
        // determineCategory is static, so it is checked without any server command: bow to
        // weapons, helmet to armor, pickaxe to tools, log to blocks, apple to misc.
        assertEquals("WEAPONS", AuctionItem.determineCategory(Material.BOW));
        assertEquals("ARMOR", AuctionItem.determineCategory(Material.DIAMOND_HELMET));
        assertEquals("TOOLS", AuctionItem.determineCategory(Material.IRON_PICKAXE));
        assertEquals("BLOCKS", AuctionItem.determineCategory(Material.OAK_LOG));
        assertEquals("MISC", AuctionItem.determineCategory(Material.APPLE));
    }
}
