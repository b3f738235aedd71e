/*
 * Runs one round-trip scenario per storage backend and checks that the data survives a restart.
 * The scenario covers a settings toggle, a team with a home, an auction listing, ender chest
 * deposits, a named home and a spawn. The base class uses H2, and subclasses override type() and
 * storage() to switch to the MariaDB and MySQL drivers. configure() writes database.yml from
 * storage() before the server starts, so each subclass only changes the YAML and the expected
 * stats line.
 */
package com.calvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * With storage.type H2 every kind of stored data is written, updated and read back after a
 * restart. The MariaDB classes below run the same body against a MariaDB server (mvn -B verify
 * -Pmariadb; .ci/run makes the server, database and user).
 */
public class StorageBackendTest extends ServerTestBase {

    /**
     * The backend name is written into database.yml and expected back from /calvilio stats, so an
     * override alone retargets the whole test.
     */
    protected String type() {
        return "H2";
    }

    /**
     * The two-space indent puts type under storage, and subclasses append further top-level
     * sections after this block.
     */
    protected String storage() {
        return "storage:\n  type: " + type() + "\n";
    }

    @Override
    protected void configure() throws IOException {
        writeConfig("database.yml", storage());
    }

    @Test
    void settingsTeamAuctionEnderChestHomeAndSpawnOutliveARestart() {
        // The home base and the spawn hub are each saved twice at different spots, and the ender
        // chest gets two deposits, so the reload checks updates as well as inserts.
        run("join Alice op", "join Bob", "Alice: /settings", "Alice: click 13", "Alice: close",
                "Alice: /team create Wolves", "Alice: /team invite Bob", "Bob: /team join Wolves",
                "Alice: move 5 65 5", "Alice: /team sethome",
                "Alice: give DIAMOND 3", "Alice: /ah sell 100",
                "Alice: give EMERALD 7", "Alice: /enderchest", "Alice: click 54 shift-left", "Alice: close",
                "Alice: /sethome base", "Alice: move 10 70 20", "Alice: /setspawn hub",
                "Alice: move 30 66 -40", "Alice: /setspawn hub", "Alice: move -7 64 12", "Alice: /sethome base",
                "Alice: give GOLD_INGOT 2", "Alice: /enderchest", "Alice: click 54 shift-left", "Alice: close",
                "restart");
        List<String> out = run("console: /calvilio stats", "Alice: /settings", "Alice: view 13", "Alice: close",
                "Alice: /team", "Alice: view", "Alice: close", "Alice: /ah", "Alice: view", "Alice: close",
                "Alice: /enderchest", "Alice: view");
        // The expected lines after the restart are the backend type, the settings entry at slot 13
        // showing OFF after its one click, both team heads, the auctioned diamonds, and the two
        // ender chest deposits in slots 0 and 1.
        for (String line : List.of("[console]  • Database Type: " + type(), ">   | Current Status: OFF",
                ">   10: PLAYER_HEAD x1 \"Bob\"", ">   11: PLAYER_HEAD x1 \"Alice\"", ">   10: DIAMOND x3",
                ">   0: EMERALD x7", ">   1: GOLD_INGOT x2")) {
            assertTrue(out.contains(line), line + " missing in:\n" + String.join("\n", out));
        }
        run("Alice: close", "Alice: /team home");
        // These positions come from the second saves: team home at 5 65 5, home base at -7 64 12
        // and spawn hub at 30 66 -40.
        assertAt(5, 65, 5);
        run("Alice: /home base");
        assertAt(-7, 64, 12);
        run("Alice: /spawn hub");
        assertAt(30, 66, -40);
        // Any SEVERE line anywhere in the transcript fails the test, even when every value read
        // back correctly.
        assertTrue(server.getTranscript().stream().noneMatch(l -> l.contains("SEVERE")), String.join("\n", server.getTranscript()));
    }

    /**
     * An exact double compare works because every move uses whole-number coordinates.
     */
    private void assertAt(double x, double y, double z) {
        Location at = player("Alice").getLocation();
        assertEquals(List.of(x, y, z), List.of(at.getX(), at.getY(), at.getZ()));
    }
}

/** The same on a MariaDB server at 127.0.0.1:3306, database calvilio_test, user calvilio. */
@Tag("mariadb")
class MariaDbStorageTest extends StorageBackendTest {

    @Override
    protected String type() {
        return "MARIADB";
    }

    @Override
    protected String storage() {
        // Adds the remote-storage section that the MariaDB and MySQL backends connect with, after
        // the base storage block.
        return super.storage() + "remote-storage:\n  host: 127.0.0.1\n  port: 3306\n"
                + "  database: calvilio_test\n  username: calvilio\n  password: calvilio\n";
    }

    @Override
    protected void configure() throws IOException {
        // The config is written first and then all eight tables are dropped, so each run starts
        // from an empty database and no row left from an earlier run can make the restart check
        // pass.
        super.configure();
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/calvilio_test", "calvilio", "calvilio")) {
            c.createStatement().execute("DROP TABLE IF EXISTS calvilio_users, calvilio_teams, calvilio_team_members, calvilio_auctions, "
                    + "calvilio_auction_logs, calvilio_spawns, calvilio_enderchest, calvilio_player_homes");
        } catch (SQLException e) {
            // Wrapping keeps the overridden configure's IOException signature, and an unreachable
            // database server fails the test here.
            throw new IOException(e);
        }
    }
}

/** storage.type MYSQL: the MySQL driver against the same MariaDB server. */
class MySqlDriverStorageTest extends MariaDbStorageTest {

    @Override
    protected String type() {
        // Only the type changes: the connection settings and the table drops come from the MariaDB
        // parent.
        return "MYSQL";
    }
}
