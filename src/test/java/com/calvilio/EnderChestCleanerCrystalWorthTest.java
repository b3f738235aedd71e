/*
 * Covers four features on one server: the expanded ender chest, the lag cleaner, fast crystal, and
 * the worth lore on sellable items. configure() writes each module's files before the server
 * starts. It reads the current test's name, caught by a JUnit extension, so the automatic cleaner
 * runs only in the countdown test and the shop is left out only for the no-shop worth test. Tests
 * drive players with scripted commands, then read open inventories, item lore, world entities and
 * chat lines. One test opens the SQLite file directly to hide the ender-chest table while a chest
 * loads.
 */
package com.calvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvilio.api.events.CleanerTriggerEvent;
import com.calvilio.modules.enderchest.EnderChestGui;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

class EnderChestCleanerCrystalWorthTest extends ServerTestBase {

    /**
     * configure() and withShop() both read this, so they depend on the callback below having set
     * it first.
     */
    private String test;
    /** Names the test before ServerTestBase starts the server, so configure() can tell them apart. */
    @RegisterExtension
    final BeforeEachCallback named = ctx -> test = ctx.getRequiredTestMethod().getName();

    /**
     * Four rows by default make a 36-slot chest. The cleaner cycles every 3 seconds, warns at 2
     * and 1 seconds left, and keeps dropped diamonds.
     */
    @Override
    protected void configure() throws IOException {
        writeConfig("enderchest.yml", "enabled: true\nsettings:\n  default-rows: 4\n");
        // Only the countdown test runs the automatic cleaner, so no sweep lands in another test.
        writeConfig("cleaner.yml", "enabled: true\nsettings:\n  auto-clean-enabled: " + test.equals("theCountdownWarnsThenSweeps")
                + "\n  interval-seconds: 3\n  warning-times: [2, 1]\n  whitelisted-items: [DIAMOND]\n");
        // The bundled config.yml is read from the test classpath, and only its empty
        // allowed-worlds list is replaced. This lets fast crystal work in world and world_nether
        // but not in world_the_end.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            writeConfig("config.yml", new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("allowed-worlds: []", "allowed-worlds: [world, world_nether]"));
        }
    }

    /**
     * Every test except the no-shop worth one runs with a shop present.
     */
    @Override
    protected boolean withShop() {
        return !test.equals("worthWithoutAShopPlugInSaysSo");
    }

    /**
     * Drops formatting so names and lore can be compared as plain strings.
     */
    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    /**
     * Returns an empty list for an item with no lore, so checks can use isEmpty() without a null
     * test.
     */
    private static List<String> lore(ItemStack item) {
        List<String> lines = new ArrayList<>();
        ItemMeta meta = item.getItemMeta();
        if (meta.hasLore()) meta.lore().forEach(l -> lines.add(plain(l)));
        return lines;
    }

    /**
     * The chest a player has opened is the top inventory of their open view.
     */
    private Inventory top(String name) {
        return player(name).getOpenInventory().getTopInventory();
    }

    /**
     * Polls in real time every 50 ms until the limit, then asserts once more, so a state that
     * turns true right at the deadline still passes.
     */
    private static void waitFor(BooleanSupplier state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!state.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(state.getAsBoolean());
    }

    private List<Entity> entities(String world) {
        return Bukkit.getWorld(world).getEntities();
    }

    // ------------------------------------------------------------------ 1. ender chest

    @Test
    void itemsMovedIntoTheChestStayAfterCloseQuitAndRestart() {
        // The rows.5 node gives Alice a 45-slot chest, so raw slot 45 is the first slot after the
        // chest's own, the one the given gold is shift-clicked from.
        run("join Alice", "perm Alice calvilio.enderchest.rows.5", "Alice: /enderchest", "Alice: give GOLD_INGOT 7");
        // Name and lore are set on the stack in hand so the checks after the restart cover item
        // meta.
        ItemStack hand = player("Alice").getInventory().getItemInMainHand();
        ItemMeta meta = hand.getItemMeta();
        meta.displayName(Component.text("Loot"));
        meta.lore(List.of(Component.text("from the raid")));
        hand.setItemMeta(meta);
        // Closing saves the chest, and after quitting and rejoining the same 7 gold must load back
        // into its first slot.
        run("Alice: click 45 shift-left", "Alice: close", "quit Alice", "join Alice", "Alice: /enderchest");
        assertEquals(7, top("Alice").getItem(0).getAmount());
        // The emeralds are shift-clicked in while the chest is open and the server restarts
        // without a close, yet slot 1 must still hold all 3.
        run("Alice: give EMERALD 3", "Alice: click 45 shift-left", "restart", "Alice: /enderchest");

        Inventory chest = top("Alice");
        assertEquals(45, chest.getSize());
        ItemStack gold = chest.getItem(0);
        assertEquals(Material.GOLD_INGOT, gold.getType());
        assertEquals(7, gold.getAmount());
        assertEquals("Loot", plain(gold.getItemMeta().displayName()));
        assertEquals(List.of("from the raid"), lore(gold));
        assertEquals(3, chest.getItem(1).getAmount());
        // Player slot 0 is empty, so the gold was moved into the chest, not copied.
        assertNull(player("Alice").getInventory().getItem(0));
    }

    /** Closed before its load landed, or after the load failed, the chest still holds loading panes: nothing is saved. */
    @Test
    void closingAChestThatHasNotLoadedKeepsTheStoredItems() throws Exception {
        run("join Alice", "Alice: /enderchest", "Alice: give DIAMOND 2", "Alice: click 36 shift-left", "Alice: close");
        Player alice = player("Alice");
        // A new EnderChestGui is opened and closed inside one main-thread call, so the close comes
        // before its load can finish.
        server.getThreads().callOnMain(() -> {
            new EnderChestGui(plugin(), alice, alice, 4).open(alice);
            alice.closeInventory();
            return null;
        });
        run("Alice: /enderchest");
        assertEquals(Material.DIAMOND, top("Alice").getItem(0).getType());

        // Renaming calvilio_enderchest away makes the next open's load fail. The same connection
        // then puts the table back before the final open checks the diamonds.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataFile("calvilio_data.db"))) {
            c.createStatement().execute("ALTER TABLE calvilio_enderchest RENAME TO enderchest_away");
            run("Alice: close", "Alice: /enderchest");
            c.createStatement().execute("ALTER TABLE enderchest_away RENAME TO calvilio_enderchest");
        }
        run("Alice: close", "Alice: /enderchest");
        assertEquals(Material.DIAMOND, top("Alice").getItem(0).getType());
    }

    @Test
    void rowsFollowTheHighestGrantedTierElseTheDefault() {
        run("join Alice", "Alice: /enderchest");
        // With no node, the default four rows give 36 slots.
        assertEquals(36, top("Alice").getSize());
        run("Alice: close", "perm Alice calvilio.enderchest.rows.3", "Alice: /enderchest");
        // Granting rows.3 shrinks the chest to 27 slots, so a granted tier replaces the default
        // even when it is smaller.
        assertEquals(27, top("Alice").getSize());
        run("Alice: close", "perm Alice calvilio.enderchest.rows.5", "Alice: /enderchest");
        // With both rows.3 and rows.5 granted, the higher tier (45 slots) wins. An operator gets
        // the full 54.
        assertEquals(45, top("Alice").getSize());
        run("Alice: close", "join Root op", "Root: /enderchest");
        assertEquals(54, top("Root").getSize());
    }

    @Test
    void anotherPlayersChestNeedsTheNodeAndAPlayedName() {
        // Alice stores two diamonds and quits, so Bob is asking for an offline player's chest.
        run("join Alice", "Alice: /enderchest", "Alice: give DIAMOND 2", "Alice: click 36 shift-left", "quit Alice", "join Bob");
        List<String> out = run("Bob: /enderchest Alice");
        assertTrue(out.contains("[Bob] CalviLio » ✖ You lack the required permission: calvilio.command.enderchest.others"), String.join("\n", out));
        assertFalse(player("Bob").hasWindowOpen());

        run("perm Bob calvilio.command.enderchest.others");
        // A name that has never joined is refused even when Bob holds the node.
        out = run("Bob: /enderchest Nobody");
        assertTrue(out.contains("[Bob] CalviLio » ✖ Player Nobody has not played on this server before."), String.join("\n", out));
        assertFalse(player("Bob").hasWindowOpen());

        out = run("Bob: /enderchest Alice");
        // With the node, the chest opens with Alice's two diamonds in its first slot, and the
        // message reports a six-line chest.
        assertTrue(out.contains("[Bob] CalviLio » ✔ Opened 6-Line Ender Chest of Alice."), String.join("\n", out));
        assertEquals(2, top("Bob").getItem(0).getAmount());
    }

    @Test
    void rightClickingAnEnderChestBlockOpensTheExpandedChest() {
        run("join Alice", "Alice: /enderchest", "Alice: give DIAMOND 2", "Alice: click 36 shift-left", "Alice: close");
        // The vanilla right-click is cancelled, and the plugin's 36-slot chest opens instead,
        // holding the diamonds stored through /enderchest.
        List<String> out = run("Alice: interact ENDER_CHEST");
        assertTrue(out.get(0).startsWith("> Alice right-clicked ENDER_CHEST (cancelled)"), String.join("\n", out));
        assertEquals(36, top("Alice").getSize());
        assertEquals(Material.DIAMOND, top("Alice").getItem(0).getType());
    }

    // ------------------------------------------------------------------ 2. lag cleaner

    @Test
    void theCountdownWarnsThenSweeps() throws Exception {
        List<String> out = run("join Alice op", "Alice: /cleaner", "Alice: drop DIRT 3");
        // The first reply names a delay of 1 to 3 seconds, because the 3-second cycle may already
        // be under way when /cleaner runs.
        assertTrue(out.get(1).matches("\\[Alice] CalviLio » Lag Cleaner is scheduled to run in [1-3]s\\..*"), String.join("\n", out));
        Player alice = player("Alice");
        // Waits up to six real seconds, two full cycles, for the sweep. The three dropped dirt
        // form one item entity, hence "1 items".
        waitFor(() -> alice.getReceived().contains("LAG CLEANER » Removed 1 items and 0 entities."), 6000);
        List<String> got = alice.getReceived();
        int sweep = got.indexOf("LAG CLEANER » Removed 1 items and 0 entities.");
        // The 1-second warning must appear in Alice's received lines before the sweep message.
        assertTrue(got.subList(0, sweep).contains("LAG CLEANER » Ground items will be cleared in 1 seconds!"), String.join("\n", got));
        assertTrue(entities("world").stream().allMatch(e -> e instanceof Player));
    }

    @Test
    void cleanerNowSweepsAtOnceTellsEveryoneAndFiresTheEvent() {
        List<CleanerTriggerEvent> events = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(CleanerTriggerEvent e) {
                events.add(e);
            }
        }, plugin());
        // Two drops make two item entities, and the arrow is one other entity. Bob joins to show
        // that the result is broadcast to players who did not run the command.
        run("join Alice op", "join Bob", "Alice: drop DIRT 3", "Alice: drop STONE 1", "spawn ARROW world 1 65 1");
        List<String> out = run("Alice: /cleaner now");
        assertTrue(out.contains("[Alice] LAG CLEANER » Removed 2 items and 1 entities."), String.join("\n", out));
        assertTrue(out.contains("[Bob] LAG CLEANER » Removed 2 items and 1 entities."), String.join("\n", out));
        // One event for the sweep, with the same counts as the message, marked manual because it
        // came from /cleaner now.
        assertEquals(1, events.size());
        assertEquals(2, events.get(0).getItemsRemoved());
        assertEquals(1, events.get(0).getEntitiesRemoved());
        assertTrue(events.get(0).isManual());
    }

    @Test
    void theSweepKeepsWhitelistedNamedTamedPlayersAndMobsUnlessConfigured() throws IOException {
        // The default sweep takes the dirt but keeps the whitelisted diamond, and removes three
        // entities: the orb, the snowball and the egg in world_nether. The world held 11 entities
        // (Alice, two items, orb, snowball, six mobs), and 11 − 3 = 8 remain.
        run("join Alice op", "Alice: drop DIRT 1", "Alice: drop DIAMOND 1", "spawn EXPERIENCE_ORB world 1 65 1",
                "spawn SNOWBALL world 1 65 1", "spawn EGG world_nether 1 65 1", "spawn ZOMBIE world 2 65 2",
                "spawn ZOMBIE world 2 65 2 named Grumpy", "spawn WITHER world 2 65 2", "spawn COW world 2 65 2",
                "spawn WOLF world 2 65 2 tamed", "spawn WOLF world 2 65 2");
        List<String> out = run("Alice: /cleaner now");
        assertTrue(out.contains("[Alice] LAG CLEANER » Removed 1 items and 3 entities."), String.join("\n", out));
        assertEquals(8, entities("world").size(), entities("world").toString());

        // The new cleaner.yml turns on both mob options and sets auto-clean to false again.
        writeConfig("cleaner.yml", "enabled: true\nsettings:\n  auto-clean-enabled: false\n  clean-hostile-mobs: true\n"
                + "  clean-passive-mobs: true\n  whitelisted-items: [DIAMOND]\n");
        run("console: /calvilio reload");
        out = run("Alice: /cleaner now");
        // Three more entities go but no items, since only the diamond is left on the ground. Of
        // the 8, 5 remain: Alice, the diamond, the wither, one zombie and one wolf.
        assertTrue(out.contains("[Alice] LAG CLEANER » Removed 0 items and 3 entities."), String.join("\n", out));
        // Dropping the " #id" part of toString gives stable names that can be sorted and compared.
        List<String> left = entities("world").stream().map(e -> e instanceof Player p ? p.getName() : e.toString().replaceAll(" #\\d+", "")).sorted().toList();
        assertEquals(List.of("Alice", "Item (DIAMOND x1)", "WITHER", "WOLF", "ZOMBIE"), left);
    }

    // ------------------------------------------------------------------ 3. fast crystal

    private void fastCrystalOn(String name) {
        // Opens /settings, clicks slot 12 to turn fast crystal on and closes the menu; the tests
        // below show the effect.
        run(name + ": /settings", name + ": click 12", name + ": close");
    }

    @Test
    void fastCrystalClearsThePlacementCooldownAndTheHitImmunity() {
        // Bob is there to hit Alice, giving her hit immunity for the crystal attack to clear.
        run("join Alice", "join Bob", "spawn END_CRYSTAL world 2 65 2");
        fastCrystalOn("Alice");
        run("Alice: give END_CRYSTAL 4");
        // A 100-tick cooldown is set by hand before placing, and the interaction report must show
        // it back at 0.
        player("Alice").setCooldown(Material.END_CRYSTAL, 100);
        List<String> out = run("Alice: interact OBSIDIAN");
        assertTrue(out.get(0).endsWith("(END_CRYSTAL cooldown 0 ticks)"), String.join("\n", out));
        // The crystal is the only entity in the world that is not a player, and attack takes its
        // entity id.
        String crystal = String.valueOf(entities("world").stream().filter(e -> !(e instanceof Player)).findFirst().orElseThrow().getEntityId());
        out = run("Bob: attack Alice", "Alice: attack " + crystal);
        // Alice's no-damage ticks from Bob's hit read 0 once she strikes the crystal.
        assertTrue(out.get(1).endsWith("(Alice's no-damage ticks 0)"), String.join("\n", out));
    }

    @Test
    void fastCrystalDoesNothingWithoutTheSettingThePermissionOrAnAllowedWorld() {
        run("join Alice", "Alice: give END_CRYSTAL 4");
        Player alice = player("Alice");
        alice.setCooldown(Material.END_CRYSTAL, 100);
        run("Alice: interact OBSIDIAN");
        // With the setting off, the hand-set cooldown stays.
        assertTrue(alice.getCooldown(Material.END_CRYSTAL) > 0, "setting off");

        fastCrystalOn("Alice");
        // world_the_end is not in allowed-worlds, so the setting does nothing there, for placing
        // or for hitting.
        run("Alice: move 0 65 0 world_the_end", "Alice: interact OBSIDIAN");
        assertTrue(alice.getCooldown(Material.END_CRYSTAL) > 0, "world not allowed");

        run("join Bob", "Bob: move 0 65 0 world_the_end", "spawn END_CRYSTAL world_the_end 1 65 1");
        String crystal = String.valueOf(entities("world_the_end").stream().filter(e -> !(e instanceof Player)).findFirst().orElseThrow().getEntityId());
        List<String> out = run("Bob: attack Alice", "Alice: attack " + crystal);
        assertFalse(out.get(1).endsWith("no-damage ticks 0)"), String.join("\n", out));

        // world_nether is allowed, but with the permission set to false the cooldown still stays;
        // once it is set to true, the cooldown is cleared.
        run("Alice: move 0 65 0 world_nether", "perm Alice calvilio.fastcrystal.use false", "Alice: interact OBSIDIAN");
        assertTrue(alice.getCooldown(Material.END_CRYSTAL) > 0, "no permission");
        run("perm Alice calvilio.fastcrystal.use true", "Alice: interact OBSIDIAN");
        assertEquals(0, alice.getCooldown(Material.END_CRYSTAL));
    }

    // ------------------------------------------------------------------ 4. item worth

    @Test
    void worthTellsHandAndInventoryAndKeepsLoreCurrent() {
        // DIAMOND is priced at 2.5, and the cooldown bypass lets /worth run several times in a
        // row.
        run("price DIAMOND 2.5", "join Alice", "perm Alice calvilio.bypass.cooldown", "Alice: give DIAMOND 1");
        assertTrue(run("Alice: /worth").contains("[Alice] CalviLio » ✔ Hand Item is worth: $2.50"));
        run("Alice: give DIAMOND 3", "Alice: give DIRT 5");
        List<String> out = run("Alice: /worth all");
        // Four diamonds at $2.50 come to $10.00. The five dirt have no price and are not counted.
        assertTrue(out.contains("[Alice] CalviLio » ✔ Your entire inventory (4 sellable items) is worth: $10.00"), String.join("\n", out));
        run("Alice: give DIAMOND 4");
        // For a stack of four, the hand report adds the count and the unit price: 4 × $2.50 =
        // $10.00.
        assertTrue(run("Alice: /worth hand").contains("[Alice] CalviLio » ✔ Hand Item (4x) is worth: $10.00 ($2.50 each)"));

        // One picked-up diamond lands in slot 3 with single-item lore, and the four-stack in slot
        // 0 gets lore as well.
        run("Alice: pickup DIAMOND 1");
        ItemStack[] inv = player("Alice").getInventory().getContents();
        assertEquals(List.of("Worth » $2.50"), lore(inv[3]));
        assertEquals(List.of("Worth » $10.00 ($2.50 each)"), lore(inv[0]), "the similar stack it could have merged into");
        run("Alice: /enderchest");
        assertEquals(List.of("Worth » $10.00 ($2.50 each)"), lore(inv[0]));
        assertTrue(lore(inv[2]).isEmpty(), "DIRT has no price");

        // After the price changes to 3, reopening the chest rewrites the lore: 4 × $3.00 = $12.00.
        run("Alice: close", "price DIAMOND 3", "Alice: /enderchest");
        assertEquals(List.of("Worth » $12.00 ($3.00 each)"), lore(inv[0]));
        // A price of 0 makes diamonds unsellable, and after rejoining neither stack has lore.
        run("Alice: close", "price DIAMOND 0", "quit Alice", "join Alice");
        assertTrue(lore(inv[0]).isEmpty() && lore(inv[3]).isEmpty());
    }

    @Test
    void worthRefusesAnEmptyHandUnsellableItemsAndStripsLoreWhenTheModuleIsOff() throws IOException {
        run("price DIAMOND 2", "join Alice", "perm Alice calvilio.bypass.cooldown");
        // An empty hand is refused, with a pointer to /worth all.
        assertTrue(run("Alice: /worth").contains("[Alice] CalviLio » ✖ You must hold an item in your main hand to check its worth (`/worth all` to check entire inventory)."));
        run("Alice: give DIRT 5");
        // Dirt is refused both as the hand item and, being the only item, for the whole inventory.
        assertTrue(run("Alice: /worth").contains("[Alice] CalviLio » ✖ This item (DIRT) cannot be sold in the shop."));
        assertTrue(run("Alice: /worth all").contains("[Alice] CalviLio » ✖ You have no sellable items in your inventory right now."));

        run("Alice: pickup DIAMOND 2");
        ItemStack diamond = player("Alice").getInventory().getItem(1);
        // Two picked-up diamonds at $2 get "$4.00 ($2.00 each)".
        assertEquals(List.of("Worth » $4.00 ($2.00 each)"), lore(diamond));
        // Turning the worth module off, reloading and then opening the ender chest strips the lore
        // already on the stack.
        writeConfig("worth.yml", "enabled: false\n");
        run("console: /calvilio reload", "Alice: /enderchest");
        assertTrue(lore(diamond).isEmpty());
    }

    @Test
    void worthWithoutAShopPlugInSaysSo() {
        run("join Alice", "Alice: give DIAMOND 1");
        List<String> out = run("Alice: /worth", "Alice: pickup DIAMOND 1");
        // Without a shop, /worth is refused and the picked-up diamond gets no lore.
        assertTrue(out.contains("[Alice] CalviLio » ✖ No active shop plugin (EconomyShopGUI or ShopGUIPlus) was detected on the server!"), String.join("\n", out));
        assertTrue(lore(player("Alice").getInventory().getItem(1)).isEmpty());
    }
}
