/*
 * Starts the plugin on the test server and checks four things: it enabled with no command missing
 * from plugin.yml, it wrote messages.yml and tpa.yml, the console stats command reports SQLITE,
 * and its SQLite file holds exactly the eight calvilio_ tables.
 */
package com.calvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class StartupTest extends ServerTestBase {

    @Test
    void enablesWithEveryCommandAnswersStatsAndMigratesTheEightTables() throws Exception {
        assertTrue(plugin().isEnabled());
        // The whole transcript is joined into the failure message, so the warning about a missing
        // command shows when this check fails.
        assertTrue(server.getTranscript().stream().noneMatch(l -> l.contains("not defined in plugin.yml")), String.join("\n", server.getTranscript()));
        assertTrue(dataFile("messages.yml").isFile() && dataFile("tpa.yml").isFile());

        List<String> out = run("console: /calvilio stats");
        assertTrue(out.contains("[console]  • Database Type: SQLITE"), String.join("\n", out));

        // A TreeSet equals Set.of with the same names, so the order in which sqlite_master returns
        // rows does not matter.
        Set<String> tables = new TreeSet<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataFile("calvilio_data.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'calvilio_%'")) {
            while (rs.next()) tables.add(rs.getString(1));
        }
        assertEquals(Set.of("calvilio_auction_logs", "calvilio_auctions", "calvilio_enderchest", "calvilio_player_homes",
                "calvilio_spawns", "calvilio_team_members", "calvilio_teams", "calvilio_users"), tables);
    }
}
