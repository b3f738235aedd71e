/*
 * Drives the homes, spawn and random-teleport features end to end through console lines, then
 * asserts on chat output, open menus, player positions and rows in the SQLite data file. configure
 * writes homes.yml and spawn.yml with zero-second countdowns, so those teleports finish inside the
 * same run call. rtp.yml keeps a one-second countdown and enables three worlds with a 100 to 200
 * block radius ring. The helpers turn printed lines, polling, menu views and SQL results into
 * assertions, and each test starts from the server and data folder the base class sets up before
 * it.
 */
package com.calvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class HomeSpawnRtpTest extends ServerTestBase {

    @Override
    protected void configure() throws IOException {
        // A bare /sethome stores its home as house, so later steps can find that name in the menu
        // and in the database.
        writeConfig("homes.yml", "enabled: true\nsettings:\n  countdown-seconds: 0\n  default-home-name: house\n");
        writeConfig("spawn.yml", "enabled: true\nsettings:\n  countdown-seconds: 0\n");
        // The one-second countdown is why the rtp test expects the "1s..." title and has to poll
        // for the arrival.
        StringBuilder rtp = new StringBuilder("enabled: true\nsettings:\n  countdown-seconds: 1\nworlds:\n");
        for (String w : List.of("world", "world_nether", "world_the_end")) {
            // These radii give the bounds that the rtp test checks on the landing x and z.
            rtp.append("  ").append(w).append(":\n    enabled: true\n    min-radius: 100\n    max-radius: 200\n");
        }
        writeConfig("rtp.yml", rtp.toString());
    }

    /**
     * The whole output goes into the failure message, so a failed check shows everything the
     * server printed.
     */
    private static void check(boolean ok, List<String> out) {
        assertTrue(ok, String.join("\n", out));
    }

    /**
     * Polls every 20 ms on the wall clock for up to 6 seconds. The final assert evaluates the
     * condition once more, so a condition that becomes true just at the deadline still passes;
     * otherwise the test fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 6000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    /** The slot of the bed named NAME in the player's open menu, from the console's view. */
    private int bed(String who, String name) {
        // A view line looks like ">   11: RED_BED x1 \"house\"". substring(1) drops the '>', trim
        // removes the padding and split(":")[0] leaves "11".
        for (String line : run(who + ": view")) {
            if (line.endsWith("RED_BED x1 \"" + name + "\"")) return Integer.parseInt(line.substring(1).trim().split(":")[0]);
        }
        // Returns -1 when no bed has that name, which the delete step checks with < 0.
        return -1;
    }

    /**
     * Compares everything as one string, so a mismatch shows the world and all three coordinates
     * together. Int arguments widen to double, so 10 prints as "10.0" on both sides.
     */
    private static void assertAt(Player p, String world, double x, double y, double z) {
        Location l = p.getLocation();
        assertEquals(world + " " + x + " " + y + " " + z, l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ());
    }

    /**
     * Each row becomes "first second third" with the third column read as a double, for example
     * "farm-1 world_nether 30.0". The TreeSet sorts the rows and merges duplicates.
     */
    private Set<String> rows(String sql) throws Exception {
        Set<String> rows = new TreeSet<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataFile("calvilio_data.db"));
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getDouble(3));
        }
        return rows;
    }

    @Test
    void homesAreSetListedUsedFromTheMenuAndDeleted() throws Exception {
        // The limit.2 node lets Bob keep two homes. The bare /sethome saves house in world at 10,
        // 65, 20 before he moves to the nether.
        run("join Bob", "perm Bob calvilio.homes.limit.2", "Bob: move 10 65 20", "Bob: /sethome", "Bob: move 30 65 40 world_nether");
        // The success message shows "base", so names are stored in lowercase. /home with no name
        // opens the bed menu that bed() then reads.
        List<String> out = run("Bob: /sethome Base", "Bob: /home");
        check(out.contains("[Bob] CalviLio » ✔ Personal home base set at your current location!"), out);

        out = run("Bob: view " + bed("Bob", "house"));
        check(out.contains(">   | World: world") && out.contains(">   | Coordinates: 10, 65, 20"), out);
        // Clicking a bed closes the menu and teleports the player to that home.
        run("Bob: click " + bed("Bob", "house"));
        assertFalse(player("Bob").hasWindowOpen());
        assertAt(player("Bob"), "world", 10, 65, 20);

        // "BASE" still finds "base", so home lookups ignore case.
        run("Bob: /home BASE");
        assertAt(player("Bob"), "world_nether", 30, 65, 40);

        run("Bob: /homes");
        // Shift-right-click deletes the home, and the redrawn menu no longer holds its bed.
        out = run("Bob: click " + bed("Bob", "house") + " shift-right");
        check(out.contains("[Bob] CalviLio » ✔ Personal home house has been deleted.") && bed("Bob", "house") < 0, out);

        // Slot 31 starts creation and the next chat line gives the name. It is stored lowercase at
        // Bob's nether position, which is why the row reads world_nether 30.0.
        out = run("Bob: click 31", "Bob: Farm-1");
        check(out.contains("[Bob] CalviLio » ✔ Personal home farm-1 set at your current location!"), out);
        assertTrue(bed("Bob", "farm-1") > 0, "the menu reopens with the new home");

        out = run("Bob: close", "Bob: /delhome base");
        check(out.contains("[Bob] CalviLio » ✔ Personal home base has been deleted."), out);
        // Only farm-1 remains: house was deleted from the menu and base with /delhome.
        assertEquals(Set.of("farm-1 world_nether 30.0"), rows("SELECT home_name, world, x FROM calvilio_player_homes"));
    }

    @Test
    void homesSurviveQuitJoinAndRestart() throws Exception {
        run("join Bob", "Bob: move 7 65 8", "Bob: /sethome", "Bob: move 0 65 0");
        // Quitting and rejoining must reload the home from storage.
        run("quit Bob", "join Bob", "Bob: /home house");
        assertAt(player("Bob"), "world", 7, 65, 8);

        // The restart must also keep the home.
        run("Bob: move 0 65 0", "restart", "Bob: /home house");
        assertAt(player("Bob"), "world", 7, 65, 8);
    }

    @Test
    void homeNamesFollowTheRulesAndTheLimitGrowsWithPermission() {
        run("join Bob");
        // One name has a '!' and the other has 17 letters; both get the same rejection.
        List<String> out = run("Bob: /sethome bad!name", "Bob: /sethome abcdefghijklmnopq");
        assertEquals(2, out.stream().filter(l -> l.equals("[Bob] CalviLio » ✖ Home name must be alphanumeric and under 16 characters!")).count(), String.join("\n", out));

        // A 16-letter name is accepted. Without a limit node Bob may keep one home, so "second" is
        // refused with a limit of 1.
        out = run("Bob: /sethome abcdefghijklmnop", "Bob: /sethome second");
        check(out.contains("[Bob] CalviLio » ✔ Personal home abcdefghijklmnop set at your current location!")
                && out.contains("[Bob] CalviLio » ✖ You have reached your maximum home limit of 1! Upgrade your rank to set more personal waypoints."), out);

        // The upper-case name matches the existing home and overwrites it, moving it to 3, 65, 3,
        // so the home count stays at 1.
        out = run("Bob: move 3 65 3", "Bob: /sethome ABCDEFGHIJKLMNOP", "Bob: move 0 65 0", "Bob: /home abcdefghijklmnop");
        check(out.contains("[Bob] CalviLio » ✔ Personal home abcdefghijklmnop set at your current location!"), out);
        assertAt(player("Bob"), "world", 3, 65, 3);
        assertEquals(1, plugin().getHomeManager().getHomes(player("Bob").getUniqueId()).size());

        // limit.3 allows second and third; the fourth is refused and the message quotes 3.
        out = run("perm Bob calvilio.homes.limit.3", "Bob: /sethome second", "Bob: /sethome third", "Bob: /sethome fourth");
        check(out.contains("[Bob] CalviLio » ✔ Personal home third set at your current location!")
                && out.contains("[Bob] CalviLio » ✖ You have reached your maximum home limit of 3! Upgrade your rank to set more personal waypoints."), out);
    }

    @Test
    void unknownOrMissingHomesGetTheirMessages() {
        run("join Bob");
        // These cases run in order: /home with no homes at all, deleting an unknown name, then a
        // bare /sethome (saved as house), so the last /home base finds homes but not that name.
        List<String> out = run("Bob: /home base", "Bob: /delhome base", "Bob: /sethome", "Bob: /home base");
        check(out.contains("[Bob] CalviLio » ✖ You have not set any personal homes yet (`/sethome`)!")
                && out.contains("[Bob] CalviLio » ✖ You do not have a home named base.")
                && out.contains("[Bob] CalviLio » ✖ Home base not found. Type /homes to view all your waypoints."), out);
    }

    @Test
    void aHomeCountdownTeleportsWhenStillAndCancelsOnMoving() throws Exception {
        // This homes.yml has a one-second countdown and no default-home-name, and the test's bare
        // /sethome is later reached as "home". /calvilio reload applies it.
        writeConfig("homes.yml", "enabled: true\nsettings:\n  countdown-seconds: 1\n");
        run("console: /calvilio reload", "join Bob", "Bob: move 5 65 5", "Bob: /sethome", "Bob: move 0 65 0", "Bob: /home home");
        // Right after /home the countdown is still pending, so Bob has not moved yet.
        assertAt(player("Bob"), "world", 0, 65, 0);
        await(() -> player("Bob").getReceived().contains("(action bar) TELEPORT COMPLETE"));
        assertAt(player("Bob"), "world", 5, 65, 5);

        // Moving during the countdown cancels it, and Bob stays where he moved.
        run("Bob: move 0 65 0", "Bob: /home home", "Bob: move 2 65 0");
        await(() -> player("Bob").getReceived().contains("CalviLio » ✖ Teleportation to home cancelled because you moved!"));
        assertAt(player("Bob"), "world", 2, 65, 0);
    }

    @Test
    void spawnsAreSetConfirmedUsedDeletedAndKeptOverRestart() throws Exception {
        // Bob is given calvilio.bypass.cooldown before his repeated /spawn uses.
        run("join Admin op", "join Bob", "perm Bob calvilio.bypass.cooldown", "Admin: move 5 65 5");
        // A bare /setspawn is saved under the name default.
        List<String> out = run("Admin: /setspawn", "Admin: move 7 65 -3 world_nether", "Admin: /setspawn Hub");
        check(out.contains("[Admin] CalviLio » ✔ Spawn default set at your current location!")
                && out.contains("[Admin] CalviLio » ✔ Spawn Hub set at your current location!"), out);

        // /spawn opens a 27-slot confirmation menu with the go button at slot 11.
        out = run("Bob: move 50 65 50", "Bob: /spawn", "Bob: view");
        check(out.contains("> Bob sees \"sᴘᴀᴡɴ ᴛᴇʟᴇᴘᴏʀᴛ\" (27 slots)") && out.contains(">   11: EMERALD_BLOCK x1 \"✔ GO TO SPAWN\""), out);
        // Slot 15 closes the menu without teleporting.
        run("Bob: click 15");
        assertFalse(player("Bob").hasWindowOpen());
        assertAt(player("Bob"), "world", 50, 65, 50);
        run("Bob: /spawn", "Bob: click 11");
        assertAt(player("Bob"), "world", 5, 65, 5);

        // "hub" finds the spawn saved as "Hub", so spawn lookups ignore case.
        run("Bob: /spawn hub");
        assertAt(player("Bob"), "world_nether", 7, 65, -3);

        // The removal message echoes the name as typed, HUB.
        out = run("Admin: /delspawn HUB", "Bob: /spawn hub");
        check(out.contains("[Admin] CalviLio » ✔ Spawn HUB has been removed.")
                && out.contains("[Bob] CalviLio » ✖ Spawn point hub does not exist!"), out);
        assertEquals(Set.of("default world 5.0"), rows("SELECT spawn_name, world, x FROM calvilio_spawns"));

        // The default spawn is read back from the database after the restart.
        run("restart", "Bob: /spawn default");
        assertAt(player("Bob"), "world", 5, 65, 5);
    }

    @Test
    void spawnDefaultsAdminOnlyAndUnknownNames() throws Exception {
        run("join Admin op", "join Bob", "perm Bob calvilio.bypass.cooldown");
        // Three refusals: Bob lacks the setspawn node, Admin deletes a name that does not exist,
        // and Bob asks for a default spawn that is not set.
        List<String> out = run("Bob: /setspawn", "Admin: /delspawn nowhere", "Bob: /spawn");
        check(out.contains("[Bob] CalviLio » ✖ You lack the required permission: calvilio.command.setspawn")
                && out.contains("[Admin] CalviLio » ✖ Spawn nowhere does not exist.")
                && out.contains("[Bob] CalviLio » ✖ Spawn point default does not exist!"), out);

        // default-spawn changes the bare name to lobby. use-confirmation-gui false makes /spawn
        // teleport at once with no menu.
        writeConfig("spawn.yml", "enabled: true\nsettings:\n  countdown-seconds: 0\n  default-spawn: lobby\n  use-confirmation-gui: false\n");
        out = run("console: /calvilio reload", "Admin: move 9 65 9", "Admin: /setspawn", "Bob: /spawn");
        check(out.contains("[Admin] CalviLio » ✔ Spawn lobby set at your current location!") && !player("Bob").hasWindowOpen(), out);
        assertAt(player("Bob"), "world", 9, 65, 9);
    }

    @Test
    void rtpSearchesEachWorldAndLandsOnGroundWithAirAbove() throws Exception {
        run("join Bob");
        // The menu holds world, nether and end at slots 11, 13 and 15, hence the step of 2.
        int slot = 11;
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            // Counting earlier success titles lets each pass wait for a new arrival rather than
            // the previous one.
            long arrived = player("Bob").getReceived().stream().filter(m -> m.startsWith("(title) TELEPORT SUCCESS")).count();
            List<String> out = run("Bob: /rtp", "Bob: click " + slot);
            check(out.contains("[Bob] CalviLio » ✦ Searching for a safe location in " + name + "...")
                    && out.contains("[Bob] (title) RANDOM TELEPORT | Finding safe coordinates... 1s..."), out);
            await(() -> player("Bob").getReceived().stream().filter(m -> m.startsWith("(title) TELEPORT SUCCESS")).count() > arrived);
            assertEquals(name, player("Bob").getWorld().getName());
            Location l = player("Bob").getLocation();
            World w = l.getWorld();
            int x = l.getBlockX(), y = l.getBlockY(), z = l.getBlockZ();
            // Landing block coordinates must lie in the configured ring: for example x = -150
            // passes, since |x| is between 100 and 200.
            assertTrue(Math.abs(x) >= 100 && Math.abs(x) < 200 && Math.abs(z) >= 100 && Math.abs(z) < 200, l.toString());
            // The block below must match the ground at 0, 64, 0, and the feet and head blocks must
            // be air.
            assertEquals(List.of(w.getBlockAt(0, 64, 0).getType(), Material.AIR, Material.AIR),
                    List.of(w.getBlockAt(x, y - 1, z).getType(), w.getBlockAt(x, y, z).getType(), w.getBlockAt(x, y + 1, z).getType()));
            // Y is always 65, one block above that ground.
            await(() -> player("Bob").getReceived().contains("CalviLio » ✔ Teleported safely to X: " + x + ", Y: 65, Z: " + z + "!"));
            slot += 2;
        }
    }

    @Test
    void worldsCommandWritesRtpYmlAndDisabledWorldsAreRefusedButToAdmins() throws Exception {
        // Bob's /rtp opens the menu first, so his later click hits that still-open menu.
        run("join Admin op", "join Bob", "Bob: /rtp");
        // Bob lacks the worlds node, Admin disables the nether, and "toggle" is refused as an
        // action.
        List<String> out = run("Bob: /worlds disable world_nether", "Admin: /worlds disable world_nether", "Admin: /worlds toggle world_nether");
        check(out.contains("[Bob] CalviLio » ✖ You lack the required permission: calvilio.command.worlds")
                && out.contains("[Admin] CalviLio » ✔ World world_nether has been DISABLED in the RTP menu.")
                && out.contains("[Admin] CalviLio » ✖ Action must be 'enable' or 'disable'!"), out);
        // (?s) lets .* cross line breaks, so the check finds "enabled: false" under world_nether
        // in the rewritten file.
        assertTrue(Files.readString(dataFile("rtp.yml").toPath()).matches("(?s).*world_nether:\\s+enabled: false.*"));

        // The click in the old menu is refused. The reopened menu drops the Nether item while The
        // End stays at slot 15.
        out = run("Bob: click 13", "Bob: /rtp", "Bob: view");
        check(out.contains("[Bob] CalviLio » ✖ Random teleport is disabled in world_nether.")
                && !out.contains(">   13: NETHERRACK x1 \"The Nether\"") && out.contains(">   15: END_STONE x1 \"The End\""), out);

        // calvilio.admin.* lets Bob use the disabled world anyway.
        out = run("perm Bob calvilio.admin.*", "Bob: /rtp", "Bob: click 13");
        check(out.contains("[Bob] CalviLio » ✦ Searching for a safe location in world_nether..."), out);
        await(() -> player("Bob").getWorld().getName().equals("world_nether"));

        // After re-enabling from the console and revoking the admin node, the Nether is back at
        // slot 13.
        run("console: /worlds enable world_nether", "perm Bob calvilio.admin.* false", "Bob: /rtp");
        assertEquals(Material.NETHERRACK, player("Bob").getOpenInventory().getTopInventory().getItem(13).getType());
    }

    @Test
    void rtpFindsNoSafeSpotOnUnsafeGround() throws Exception {
        run("join Admin op");
        // A world built from WATER and STONE, where the search is expected to find no safe spot.
        World flooded = new World("flooded", Material.WATER, Material.STONE);
        // callOnMain runs startRtp on the server's main thread; the callable returns null only to
        // satisfy its signature.
        server.getThreads().callOnMain(() -> {
            plugin().getRtpManager().startRtp(player("Admin"), flooded);
            return null;
        });
        await(() -> player("Admin").getReceived().contains("CalviLio » ✖ No safe location could be found. Please try again."));
        // Admin never moved from his join position at 0.5, 65, 0.5.
        assertAt(player("Admin"), "world", 0.5, 65, 0.5);
    }
}
