/*
 * Exercises the settings menu, the stat counters, the profile menu and the public API, checking
 * both the live cache and the calvilio_users rows in the SQLite file. The helpers read one stored
 * column for a player by offline UUID and assert that output lines are present. Tests flip toggles
 * by clicking menu slots, read lore through view, and compare it with stored 0/1 values. Quit and
 * join, and restart, prove the values persist.
 */
package com.calvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvilio.api.CalviLioAPI;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import standin.Server;

class SettingsProfileTest extends ServerTestBase {

    /** The reset button reads settings.yml, so one default differs from the code's own. */
    @Override
    protected void configure() throws IOException {
        // The reset test expects Scoreboard HUD OFF, which only this file supplies.
        writeConfig("settings.yml", "enabled: true\ndefaults:\n  scoreboard: false\n");
    }

    private Connection db() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + dataFile("calvilio_data.db"));
    }

    /**
     * The column name is concatenated into the SQL and the uuid is bound. A missing row fails the
     * test, and the value is returned as a long, so booleans read as 0 or 1.
     */
    private long col(String name, String column) throws SQLException {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM calvilio_users WHERE uuid = ?")) {
            ps.setString(1, Server.offlineUuid(name).toString());
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next(), "no row for " + name);
                return rs.getLong(1);
            }
        }
    }

    /**
     * Each line is checked on its own, so the failure names the first missing line and dumps the
     * whole output.
     */
    private static void has(List<String> out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), "missing \"" + line + "\" in\n" + String.join("\n", out));
    }

    /**
     * Gives the same UUID that players joined by name receive.
     */
    private static UUID id(String name) {
        return Server.offlineUuid(name);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void togglesOfTwoPlayersFlipSayRedrawAndSurviveQuitJoinAndRestart() throws Exception {
        run("join Alice", "join Bob", "perm Alice calvilio.bypass.cooldown", "perm Bob calvilio.bypass.cooldown");
        // Alice clicks slots 13 (sounds), 20 (auto accept) and 15 (chat formatting); Bob clicks 14
        // (particles) and 19 (scoreboard). view 13 shows a single status, and view 4 shows the
        // summary lore.
        List<String> out = run("Alice: /settings", "Alice: click 13", "Alice: click 20", "Alice: click 15", "Alice: view 13", "Alice: view 4",
                "Bob: /settings", "Bob: click 14", "Bob: click 19");
        has(out, "[Alice] CalviLio » Setting Sound Effects toggled to OFF.",
                "[Alice] CalviLio » Setting Auto Accept TPA toggled to ON.",
                "[Alice] CalviLio » Setting Chat Formatting toggled to OFF.",
                "[Bob] CalviLio » Setting Particle Effects toggled to OFF.",
                "[Bob] CalviLio » Setting Scoreboard HUD toggled to OFF.",
                ">   | Current Status: OFF", ">   | Sound Effects: OFF", ">   | Auto Accept TPA: ON", ">   | Particle Effects: ON");
        assertEquals(0, col("Alice", "sounds"));
        assertEquals(1, col("Alice", "auto_accept"));
        assertEquals(1, col("Alice", "particles"));
        assertEquals(0, col("Alice", "chat_effects"));
        assertEquals(0, col("Bob", "particles"));
        assertEquals(0, col("Bob", "scoreboard"));

        // Bob's values must survive quit and join, and Alice's a full restart.
        has(run("quit Bob", "join Bob", "Bob: /settings", "Bob: view 4"), ">   | Particle Effects: OFF", ">   | Scoreboard HUD: OFF");
        has(run("restart", "Alice: /settings", "Alice: view 4"), ">   | Sound Effects: OFF", ">   | Auto Accept TPA: ON");
    }

    @Test
    void turningAnIncomingFlagOnTurnsTheMasterOnAndTpatoggleFlipsIt() throws Exception {
        // Slot 11 turns TPA Here incoming off, then /tpatoggle turns the master TPA flag off.
        run("join Alice", "Alice: /settings", "Alice: click 11");
        assertEquals(0, col("Alice", "tpahere_incoming"));
        has(run("Alice: /tpatoggle"), "[Alice] CalviLio » Incoming TPA requests are now toggled OFF.");
        assertEquals(0, col("Alice", "tpa_toggle"));

        // Turning TPA Here incoming back on also turns the master flag back on, as both stored
        // columns show.
        List<String> out = run("Alice: click 11", "Alice: view 4");
        has(out, "[Alice] CalviLio » Setting TPA Here Incoming (/tpahere) toggled to ON.",
                ">   | TPA (/tpa) Incoming: ON", ">   | TPA Here (/tpahere) Incoming: ON");
        assertEquals(1, col("Alice", "tpa_toggle"));
        assertEquals(1, col("Alice", "tpahere_incoming"));
    }

    @Test
    void resetRestoresTheSettingsYmlDefaults() throws Exception {
        // Slots 12, 10 and 16 flip Fast Crystal on and TPA incoming and private messages off, so
        // reset has something to restore.
        run("join Alice", "Alice: /settings", "Alice: click 12", "Alice: click 10", "Alice: click 16");
        assertEquals(1, col("Alice", "fast_crystal"));
        List<String> out = run("Alice: click 31", "Alice: view 4");
        has(out, "[Alice] CalviLio » ✔ All your settings have been restored to defaults!",
                ">   | Fast Crystal: OFF", ">   | TPA (/tpa) Incoming: ON", ">   | Private Messages: ON", ">   | Scoreboard HUD: OFF");
        assertEquals(0, col("Alice", "fast_crystal"));
        assertEquals(1, col("Alice", "tpa_incoming"));
        assertEquals(1, col("Alice", "private_messages"));
        assertEquals(0, col("Alice", "scoreboard"));
    }

    /**
     * The auto-save timer's shortest interval is one minute (minutes times 1200 ticks), too long
     * for a test; what it runs, saveAll, is checked through restart, whose disable calls it too.
     * The join-time last-seen lives only in the cache until something saves it.
     */
    @Test
    void saveAllWritesTheCachedSettings() throws Exception {
        // The second join updates last-seen only in the cache, so the stored value differs until
        // something saves it.
        run("join Alice", "quit Alice", "join Alice");
        long cached = plugin().getSettingsManager().getSettings(id("Alice")).getLastSeen();
        assertNotEquals(cached, col("Alice", "last_seen"));
        run("restart");
        assertEquals(cached, col("Alice", "last_seen"));
    }

    @Test
    void joinLoadsStoredStatsAKillCountsForBothAndQuitOrRestartAddsTheSession() throws Exception {
        run("join Alice", "quit Alice");
        // Kills and playtime are seeded while Alice is offline, so her next join has to load them.
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement("UPDATE calvilio_users SET kills = ?, playtime = ? WHERE uuid = ?")) {
            ps.setInt(1, 5);
            ps.setLong(2, 100);
            ps.setString(3, id("Alice").toString());
            ps.executeUpdate();
        }
        // One kill brings Alice from 5 to 6, and Bob gets a death but no kill.
        run("join Alice", "join Bob", "Alice: kill Bob");
        assertEquals(6, col("Alice", "kills"));
        assertEquals(1, col("Bob", "deaths"));
        assertEquals(0, col("Bob", "kills"));

        // About one second of session is added to 100, so the range 101 to 109 allows for timing
        // slack.
        run("wait 1.1", "quit Alice");
        long playtime = col("Alice", "playtime");
        assertTrue(playtime >= 101 && playtime < 110, "playtime " + playtime);

        // A restart has no quit, so its disable adds the session.
        run("join Alice", "wait 1.1", "restart");
        long restarted = col("Alice", "playtime");
        assertTrue(restarted >= playtime + 1 && restarted < playtime + 5, "playtime " + restarted);
    }

    @Test
    void profileShowsOwnAndAnotherOnlinePlayersData() {
        // The setup feeds the profile: 1234.5 shows as $1,234.50, one auction is listed, Bob kills
        // 2 and dies once for a ratio of 2.00, and -3.2 floors to the block coordinate -4.
        run("join Alice", "join Bob", "money Bob 1234.5", "Bob: /team create Reds", "Bob: give DIAMOND 1", "Bob: /ah sell 100",
                "Bob: kill Alice", "Bob: kill Alice", "Alice: kill Bob", "Bob: move 10.7 70 -3.2");
        // First-join dates are expected to be today's date in this format.
        String today = new SimpleDateFormat("MMM dd, yyyy").format(new Date());
        List<String> out = run("Alice: /profile Bob", "Alice: view 13", "Alice: view 19", "Alice: view 21", "Alice: view 25");
        has(out, "> slot 13: PLAYER_HEAD x1 \"Bob's Profile\"", ">   | Rank: PLAYER", ">   | Team: Reds", ">   | Balance: $1,234.50",
                ">   | Active Auctions: 1", ">   | First Join: " + today, ">   | Last Seen: ONLINE NOW",
                ">   | Player Kills: 2", ">   | Deaths: 1", ">   | Kill/Death Ratio: 2.00", ">   | First Joined: " + today,
                ">   | World: world", ">   | Coordinates: 10, 70, -4");
        assertTrue(out.stream().anyMatch(l -> l.matches(">   \\| Total Playtime: \\d+s")), String.join("\n", out));

        // Alice's own profile: no team, no money, and two deaths from Bob's kills.
        has(run("Alice: /profile", "Alice: view 13", "Alice: view 19"), "> slot 13: PLAYER_HEAD x1 \"Alice's Profile\"", ">   | Team: None",
                ">   | Balance: $0.00", ">   | Deaths: 2");
        has(run("Alice: /profile Zed"), "[Alice] CalviLio » ✖ Player Zed is not online or does not exist.");
    }

    @Test
    void theApiOtherPluginsGetAnswersFromTheLiveState() throws Exception {
        // The plugin instance itself serves as the API object.
        CalviLioAPI api = (CalviLioAPI) Bukkit.getPluginManager().getPlugin("CalviLio");
        run("join Alice", "join Bob", "Bob: /team create Reds", "Alice: kill Bob", "Alice: kill Bob", "Bob: kill Alice",
                "Alice: /tpatoggle", "Alice: /settings", "Alice: click 12");
        // The futures are awaited with get. Alice's /tpatoggle turned TPA off, and a player
        // without a team yields an empty string.
        assertFalse(api.isTpaAllowed(id("Alice")).get());
        assertTrue(api.isTpaAllowed(id("Bob")).get());
        assertEquals("", api.getPlayerTeam(id("Alice")).get());
        assertEquals("Reds", api.getPlayerTeam(id("Bob")).get());
        assertEquals(2, api.getPlayerKills(id("Alice")).get());
        assertEquals(1, api.getPlayerDeaths(id("Alice")).get());
        assertEquals(2, api.getPlayerDeaths(id("Bob")).get());
        // Slot 12 turned Fast Crystal on for Alice, but revoking its node makes the API report it
        // inactive.
        assertTrue(api.isFastCrystalActive(player("Alice")));
        assertFalse(api.isFastCrystalActive(player("Bob")));
        run("perm Alice calvilio.fastcrystal.use false");
        assertFalse(api.isFastCrystalActive(player("Alice")));

        // Asking about a player who has left caches no blank entry for the final save to write.
        run("quit Alice");
        // After the restart the stored kills must still be 2, so this query must not leave a blank
        // entry that the final save would write.
        api.getPlayerKills(id("Alice")).get();
        run("restart");
        assertEquals(2, col("Alice", "kills"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    void fastCrystalIsRefusedWithoutItsNode() throws Exception {
        // Without the node the click is refused and the status stays OFF, both in the menu and in
        // the database.
        List<String> out = run("join Bob", "perm Bob calvilio.fastcrystal.use false", "Bob: /settings", "Bob: click 12", "Bob: view 12");
        has(out, "[Bob] CalviLio » ✖ You do not have permission (calvilio.fastcrystal.use) to toggle Fast Crystal!",
                ">   | Current Status: OFF");
        assertEquals(0, col("Bob", "fast_crystal"));
    }
}
