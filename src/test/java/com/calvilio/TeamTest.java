/*
 * Drives the team feature through chat commands, menu clicks and chat prompts, and checks both the
 * lines players see and the rows stored in the SQLite file. configure() caps teams at three
 * members and shortens the home countdown to one second before the server starts. join() grants
 * the cooldown bypass so commands can follow one another at once, and team() builds a team through
 * real invite and join commands. teamOf reads the in-memory team through the TeamManager, while
 * rows reads stored rows over plain JDBC, so a test can compare cache and database.
 */
package com.calvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.calvilio.api.events.TeamCreateEvent;
import com.calvilio.modules.team.Team;
import com.calvilio.modules.team.TeamRole;
import com.calvilio.utilities.ChatPromptManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class TeamTest extends ServerTestBase {

    @Override
    protected void configure() throws IOException {
        // With max-members 3 the later join and invite fail in the capacity test, and
        // home-countdown-seconds 1 keeps the countdown test short.
        writeConfig("team.yml", "enabled: true\nsettings:\n  max-members: 3\n  home-countdown-seconds: 1\n");
    }

    /** Joins each player with calvilio.bypass.cooldown, so /team's one-second cooldown stays out of the way. */
    private void join(String... names) {
        for (String n : names) run("join " + n, "perm " + n + " calvilio.bypass.cooldown");
    }

    /** The leader creates the team and each member is invited and joins. */
    private void team(String name, String leader, String... members) {
        run(leader + ": /team create " + name);
        // Each member is invited just before joining, so under the cap of three a leader can bring
        // in at most two members this way.
        for (String m : members) run(leader + ": /team invite " + m, m + ": /team join " + name);
    }

    /**
     * Each expected line must match a whole transcript line exactly, not a substring.
     */
    private static void has(List<String> out, String... lines) {
        for (String l : lines) assertTrue(out.contains(l), "missing " + l + " in\n" + String.join("\n", out));
    }

    /**
     * Unlike has, this matches substrings, so a bare prefix such as <Bob> rules out any public
     * chat line from that player.
     */
    private static void hasNo(List<String> out, String part) {
        assertTrue(out.stream().noneMatch(l -> l.contains(part)), "unexpected " + part + " in\n" + String.join("\n", out));
    }

    /**
     * Returns the first column of each result row from the plugin's SQLite file. It shows what was
     * persisted, independent of the plugin's in-memory state.
     */
    private List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataFile("calvilio_data.db"));
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) rows.add(rs.getString(1));
        }
        return rows;
    }

    /**
     * Returns null when the player is in no team, which the tests check with assertNull.
     */
    private Team teamOf(String player) {
        return plugin().getTeamManager().getPlayerTeam(player(player).getUniqueId());
    }

    /** The menu slot that shows the named member's head to the viewer. */
    private int head(String viewer, String member) {
        // Takes the slot number between the first character and the colon. For example, the line
        // ">   10: PLAYER_HEAD x1 ..." gives "   10", which trims to 10.
        for (String l : run(viewer + ": view")) {
            if (l.endsWith("PLAYER_HEAD x1 \"" + member + "\"")) return Integer.parseInt(l.substring(1, l.indexOf(':')).trim());
        }
        // fail always throws, so its generic return value only satisfies the int return type.
        return fail("no head of " + member);
    }

    private void await(String line) throws InterruptedException {
        // Polls every 20 ms for up to five seconds, because the awaited lines come from timers and
        // not from the command that started them.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (server.getTranscript().contains(line)) return;
        }
        fail("never saw " + line);
    }

    @Test
    void createsThroughTheMenuPromptOrDirectlyAndCancelStops() throws Exception {
        join("Alice", "Bob", "Carol");
        run("Alice: /team");
        // The create menu for a player with no team has 27 slots; slot 11 opens a 30-second chat
        // prompt.
        has(run("Alice: view"), "> Alice sees \"ᴄʀᴇᴀᴛᴇ ᴀ ᴛᴇᴀᴍ\" (27 slots)");
        has(run("Alice: click 11"), "[Alice] CalviLio » Type your desired team name in chat within 30 seconds (or type 'cancel'):");
        // The prompt consumes the next chat line as the team name, so hasNo checks that the line
        // is not also broadcast as public chat.
        List<String> out = run("Alice: Red_Team");
        has(out, "[Alice] CalviLio » ✔ Team Red_Team has been created!");
        hasNo(out, "<Alice> Red_Team");
        has(run("Carol: /team create Blue"), "[Carol] CalviLio » ✔ Team Blue has been created!");
        run("Bob: /team", "Bob: click 11");
        // cancel ends the prompt without creating a team and is likewise kept out of public chat.
        out = run("Bob: cancel");
        has(out, "[Bob] CalviLio » ⚠ Action cancelled.");
        hasNo(out, "<Bob>");
        assertNull(teamOf("Bob"));
        // Sorting by name keeps the compare stable; teams made through the menu and through the
        // command must both be persisted.
        assertEquals(List.of("Blue", "Red_Team"), rows("SELECT team_name FROM calvilio_teams ORDER BY team_name"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void aLineAfterThePromptExpiredTimesOutAndCreatesNothing() throws Exception {
        join("Alice");
        // Puts a prompt straight into the static activePrompts map by reflection, with -1 as its
        // time argument, which the test relies on for an already expired prompt; this avoids
        // waiting out the 30 seconds.
        Field prompts = ChatPromptManager.class.getDeclaredField("activePrompts");
        prompts.setAccessible(true);
        ((Map<UUID, ChatPromptManager.PromptData>) prompts.get(null)).put(player("Alice").getUniqueId(),
                new ChatPromptManager.PromptData(ChatPromptManager.PromptType.TEAM_CREATE, -1));
        // The next chat line must report the timeout, stay out of public chat and create no team.
        List<String> out = run("Alice: Late_Team");
        has(out, "[Alice] CalviLio » ✖ Your chat prompt has timed out.");
        hasNo(out, "<Alice>");
        assertNull(teamOf("Alice"));
    }

    @Test
    void refusesBadNamesTakenNamesMembersAndTooLittleMoney() throws Exception {
        join("Alice", "Bob");
        run("Alice: /team create Red_Team");
        // All name rules share one message: "ab" is too short, "my-team" has a hyphen, and the
        // 17-letter name is one over 16; underscores pass, as Red_Team shows.
        String bad = "[Bob] CalviLio » ✖ Team name must be alphanumeric and between 3 and 16 characters!";
        has(run("Bob: /team create ab"), bad);
        has(run("Bob: /team create my-team"), bad);
        has(run("Bob: /team create abcdefghijklmnopq"), bad);
        // RED_TEAM clashes with Red_Team, so existing names are compared case-insensitively.
        has(run("Bob: /team create RED_TEAM"), "[Bob] CalviLio » ✖ A team named RED_TEAM already exists!");
        has(run("Alice: /team create Other"), "[Alice] CalviLio » ✖ You are already in team Red_Team!");

        // The cost is set on the live config without a reload, and the next command already reads
        // it; with a balance of 50 the creation is refused and nothing is charged.
        plugin().getConfigManager().getTeam().getConfig().set("settings.creation-cost", 100.0);
        run("money Bob 50");
        has(run("Bob: /team create Rich"), "[Bob] CalviLio » ✖ You need $100.00 to create a team!");
        assertEquals(50.0, server.getEconomy().getBalance(player("Bob").getUniqueId()));
        // money sets the balance: 150 minus the cost of 100 leaves the 50 asserted below, where
        // adding would have left 100.
        run("money Bob 150");
        has(run("Bob: /team create Rich"), "[Bob] CalviLio » ✔ Team Rich has been created!");
        assertEquals(50.0, server.getEconomy().getBalance(player("Bob").getUniqueId()));
        assertEquals(List.of("Red_Team", "Rich"), rows("SELECT team_name FROM calvilio_teams ORDER BY team_name"));
    }

    @Test
    void otherPluginsSeeTeamCreateEventAndCancellingItStopsTheCreationAndTheCharge() throws Exception {
        join("Alice", "Bob");
        List<String> seen = new ArrayList<>();
        // Registered under Vault, as another plugin would register it; it records every
        // TeamCreateEvent and cancels only the team named Nope.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(TeamCreateEvent e) {
                seen.add(e.getCreator().getName() + " " + e.getTeamName());
                e.setCancelled(e.getTeamName().equals("Nope"));
            }
        }, server.getPluginManager().getPlugin("Vault"));
        plugin().getConfigManager().getTeam().getConfig().set("settings.creation-cost", 100.0);
        // Both players have 150 and the cost is 100, so the cancelled creation must leave 150 and
        // the allowed one must leave 50.
        run("money Alice 150", "money Bob 150", "Alice: /team create Nope", "Bob: /team create Yes");
        // The cancelled name still reaches the listener, so the event fires before the team is
        // created or the cost charged.
        assertEquals(List.of("Alice Nope", "Bob Yes"), seen);
        assertNull(teamOf("Alice"));
        assertEquals(List.of(150.0, 50.0), List.of(server.getEconomy().getBalance(player("Alice").getUniqueId()), server.getEconomy().getBalance(player("Bob").getUniqueId())));
        assertEquals(List.of("Yes"), rows("SELECT team_name FROM calvilio_teams"));
    }

    @Test
    void invitesByCommandAndMenuPromptAndTheInvitedJoin() throws Exception {
        join("Alice", "Bob", "Carol");
        run("Alice: /team create Red");
        // Ghost never joined, so the invite reports an unknown player.
        has(run("Alice: /team invite Ghost"), "[Alice] CalviLio » ✖ Player Ghost is not online or does not exist.");
        List<String> out = run("Alice: /team invite Bob");
        has(out, "[Alice] CalviLio » ✔ Invited Bob to your team.", "[Bob] TEAM » You have been invited to join Red! Type /team join Red to accept.");
        // The join uses lower-case red, so joining also matches team names case-insensitively.
        has(run("Bob: /team join red"), "[Bob] CalviLio » ✔ You joined team Red!", "[Alice] CalviLio » ✦ Bob has joined the team!");
        // Slot 38 of the team menu opens an invite prompt; the chat line then passes through the
        // same unknown-player check as the command.
        run("Alice: /team", "Alice: click 38");
        has(run("Alice: Ghost"), "[Alice] CalviLio » ✖ Player Ghost is not online or does not exist.");
        run("Alice: /team", "Alice: click 38");
        out = run("Alice: Carol");
        has(out, "[Carol] TEAM » You have been invited to join Red! Type /team join Red to accept.");
        hasNo(out, "<Alice>");
        run("Carol: /team join Red");
        assertEquals(3, teamOf("Carol").getMembers().size());
        // ORDER BY role DESC sorts the role text, which puts MEMBER before LEADER; three rows show
        // every member was stored.
        assertEquals(List.of("MEMBER", "MEMBER", "LEADER"), rows("SELECT role FROM calvilio_team_members WHERE team_name='Red' ORDER BY role DESC"));
    }

    @Test
    void joiningNeedsAnInviteAndRoomAndMembersCannotInvite() {
        join("Alice", "Bob", "Carol", "Dave", "Eve");
        run("Alice: /team create Red");
        // Joining without a pending invitation fails even though the team has room.
        has(run("Bob: /team join Red"), "[Bob] CalviLio » ✖ You do not have a pending invitation to join Red!");
        // Three invites are out but only two members fit beside the leader, so Carol's join fills
        // the team and Dave's is refused.
        run("Alice: /team invite Bob", "Alice: /team invite Carol", "Alice: /team invite Dave", "Bob: /team join Red");
        // Bob is a plain member, so his invite is refused by role.
        has(run("Bob: /team invite Eve"), "[Bob] CalviLio » ✖ Only Elders, Co-Owners, or the Leader can invite new members!");
        run("Carol: /team join Red");
        has(run("Dave: /team join Red"), "[Dave] CalviLio » ✖ Team Red is full!");
        // A full team also refuses new invites, and the message quotes the configured maximum of
        // 3.
        has(run("Alice: /team invite Eve"), "[Alice] CalviLio » ✖ Your team is full! (3 max)");
        assertNull(teamOf("Dave"));
    }

    @Test
    void promoteDemoteAndKickFollowTheRoleLadder() {
        join("Alice", "Bob", "Carol");
        team("Red", "Alice", "Bob", "Carol");
        has(run("Alice: /team promote Ghost"), "[Alice] CalviLio » ✖ Player Ghost is not online or does not exist.");
        // Each promotion is announced to the whole team; a member goes to ELDER, then CO-OWNER,
        // and the leader can promote no further.
        has(run("Alice: /team promote Bob"), "[Carol] CalviLio » ✦ Bob has been promoted to ELDER.");
        has(run("Alice: /team promote Bob"), "[Bob] CalviLio » ✦ Bob has been promoted to CO-OWNER.");
        has(run("Alice: /team promote Bob"), "[Alice] CalviLio » ✖ This player is already at the highest promotable rank (`Co-Owner`)!");
        // A Co-Owner may raise a member to ELDER but not to its own rank, and only the leader may
        // demote.
        has(run("Bob: /team promote Carol"), "[Carol] CalviLio » ✦ Carol has been promoted to ELDER.");
        has(run("Bob: /team promote Carol"), "[Bob] CalviLio » ✖ You do not have sufficient hierarchy permissions to promote this player!");
        has(run("Bob: /team demote Carol"), "[Bob] CalviLio » ✖ Only the Team Leader can demote members!");
        // An Elder cannot kick the higher Co-Owner, while the Co-Owner below can kick a plain
        // member.
        has(run("Carol: /team kick Bob"), "[Carol] CalviLio » ✖ You cannot kick a member with an equal or higher role than yours!");
        has(run("Alice: /team demote Carol"), "[Alice] CalviLio » ✦ Carol has been demoted to MEMBER.");
        has(run("Alice: /team demote Carol"), "[Alice] CalviLio » ✖ This player is already at the lowest rank (`Member`)!");
        has(run("Alice: /team kick Alice"), "[Alice] CalviLio » ✖ You cannot kick yourself! Use `/team leave`.");
        // The kick notice reaches the remaining members, checked here on the leader's line, and a
        // separate notice goes to the kicked player.
        has(run("Bob: /team kick Carol"), "[Alice] CalviLio » ✖ Carol has been kicked from the team.", "[Carol] CalviLio » ✖ You have been kicked from team Red.");
        assertNull(teamOf("Carol"));
        assertEquals(TeamRole.CO_OWNER, teamOf("Bob").getRole(player("Bob").getUniqueId()));
    }

    @Test
    void memberHeadsPromoteOnLeftDemoteOnRightAndKickOnShiftRight() {
        join("Alice", "Bob");
        team("Red", "Alice", "Bob");
        run("Alice: /team");
        // The head's slot is read from the menu view instead of being fixed.
        int bob = head("Alice", "Bob");
        has(run("Alice: click " + bob + " left"), "[Bob] CalviLio » ✦ Bob has been promoted to ELDER.");
        // Viewing the head's lore confirms that the left click changed the role the menu shows.
        has(run("Alice: view " + bob), ">   | Role: ELDER");
        has(run("Alice: click " + bob + " right"), "[Bob] CalviLio » ✦ Bob has been demoted to MEMBER.");
        has(run("Alice: click " + bob + " shift-right"), "[Bob] CalviLio » ✖ You have been kicked from team Red.");
        assertNull(teamOf("Bob"));
    }

    @Test
    void leaveAndDisbandGoThroughTheConfirmMenu() throws Exception {
        join("Alice", "Bob", "Carol");
        team("Red", "Alice", "Bob", "Carol");
        run("Bob: /team leave");
        // /team leave opens a confirm menu with confirm at slot 11; slot 15 goes back to the
        // 45-slot team menu.
        has(run("Bob: view"), ">   11: RED_CONCRETE x1 \"✔ CONFIRM LEAVE TEAM\"");
        run("Bob: click 15");
        has(run("Bob: view"), "> Bob sees \"ᴛᴇᴀᴍ ᴍᴀɴᴀɢᴇᴍᴇɴᴛ\" (45 slots)");
        // For a member, slot 44 of the team menu reopens the leave confirmation; for the leader
        // below, the same slot leads to the disband confirmation.
        run("Bob: click 44");
        has(run("Bob: click 11"), "[Bob] CalviLio » ✔ You left team Red.", "[Alice] CalviLio » ⚠ Bob has left the team.");
        assertNull(teamOf("Bob"));

        run("Carol: /team disband");
        // Anyone can open the disband menu, and the leader check only happens on confirming.
        has(run("Carol: click 11"), "[Carol] CalviLio » ✖ Only the Team Leader can disband the team!");
        run("Alice: /team", "Alice: click 44");
        has(run("Alice: view"), ">   11: RED_CONCRETE x1 \"✔ CONFIRM DISBAND TEAM\"");
        has(run("Alice: click 11"), "[Alice] CalviLio » ✖ Team Red has been disbanded.", "[Carol] CalviLio » ✖ Team Red has been disbanded.");
        assertNull(teamOf("Alice"));
        assertNull(teamOf("Carol"));
        has(run("Carol: /team join Red"), "[Carol] CalviLio » ✖ Team Red does not exist!");
        // UNION ALL over both tables must be empty, so disbanding deletes the team row and every
        // member row.
        assertEquals(List.of(), rows("SELECT team_name FROM calvilio_teams UNION ALL SELECT team_name FROM calvilio_team_members"));
    }

    @Test
    void aLeaderWithMembersCannotLeaveButAlastLeaderLeavingDeletesTheTeam() throws Exception {
        join("Alice", "Bob", "Carol");
        team("Red", "Alice", "Bob");
        run("Carol: /team create Solo");
        // leaveTeam is called directly on the main thread, which skips the confirm menu; flush,
        // given 5000, runs before the checks.
        server.getThreads().callOnMain(() -> {
            plugin().getTeamManager().leaveTeam(player("Alice"));
            plugin().getTeamManager().leaveTeam(player("Carol"));
            return null;
        });
        server.getThreads().flush(5000);
        // A leader with members is refused and stays in Red, while a leader who is the team's only
        // member leaves and the team disappears from memory and from the table.
        assertTrue(server.getTranscript().stream().anyMatch(l -> l.startsWith("[Alice] CalviLio » ✖ You are the Leader!")));
        assertEquals("Red", teamOf("Alice").getName());
        assertNull(plugin().getTeamManager().getTeam("Solo"));
        assertEquals(List.of("Red"), rows("SELECT team_name FROM calvilio_teams"));
    }

    @Test
    void friendlyFireTogglesByLeaderOrCoOwnerAndGuardsOnlyTeammates() {
        join("Alice", "Bob", "Carol");
        team("Red", "Alice", "Bob");
        // Friendly fire starts off: a hit on a teammate is cancelled and a hit on a non-member
        // lands.
        has(run("Alice: attack Bob"), "> Alice's attack on Bob was cancelled");
        has(run("Alice: attack Carol"), "> Alice hit Carol (Alice's no-damage ticks 0)");
        // A plain member may not toggle friendly fire, and the leader's toggle is announced to the
        // team.
        has(run("Bob: /team pvp"), "[Bob] CalviLio » ✖ Only the Leader or Co-Owner can toggle team friendly fire!");
        has(run("Alice: /team pvp"), "[Bob] CalviLio » ✦ Team friendly fire is now ON.");
        has(run("Alice: attack Bob"), "> Alice hit Bob (Alice's no-damage ticks 0)");
        run("Alice: /team");
        // Slot 40 of the team menu toggles friendly fire as well.
        has(run("Alice: click 40"), "[Alice] CalviLio » ✦ Team friendly fire is now OFF.");
        has(run("Bob: attack Alice"), "> Bob's attack on Alice was cancelled");
        // Two promotions make Bob a Co-Owner, who is then allowed to toggle.
        run("Alice: /team promote Bob", "Alice: /team promote Bob");
        has(run("Bob: /team pvp"), "[Alice] CalviLio » ✦ Team friendly fire is now ON.");
    }

    @Test
    void teamChatReachesOnlyTheTeamAsTextAndEndsOnKickOrLeave() {
        join("Alice", "Bob", "Carol");
        has(run("Carol: /team chat"), "[Carol] CalviLio » ✖ You are not in a team!");
        team("Red", "Alice", "Bob", "Carol");
        has(run("Alice: /team chat"), "[Alice] CalviLio » Team Chat mode: ON");
        // The tag-like text and the placeholder must arrive as literal text.
        List<String> out = run("Alice: hi <red>all</red> <player>");
        has(out, "[Bob] CalviLio » TEAM Alice » hi <red>all</red> <player>", "[Carol] CalviLio » TEAM Alice » hi <red>all</red> <player>");
        // Exactly three lines come out, so nothing is sent beyond the team copies.
        assertEquals(3, out.size(), String.join("\n", out));
        // Bob and Carol switch team chat on before leaving, so their later lines going to public
        // chat show that a kick or a leave ends team chat.
        run("Bob: /team chat", "Carol: /team chat", "Alice: /team kick Bob");
        has(run("Bob: after kick"), "[Carol] <Bob> after kick");
        run("Carol: /team leave", "Carol: click 11");
        has(run("Carol: after leave"), "[Alice] <Carol> after leave");
        has(run("Alice: /team chat"), "[Alice] CalviLio » Team Chat mode: OFF");
        // With team chat toggled off, the leader's chat is public again and reaches a former
        // member.
        has(run("Alice: public"), "[Bob] <Alice> public");
    }

    @Test
    void teamHomeIsSetByLeaderAndReachedAfterTheCountdownUnlessMoved() throws Exception {
        join("Alice", "Bob");
        team("Red", "Alice", "Bob");
        // Going home fails for any member while no home is set, and setting one needs the Leader
        // or a Co-Owner.
        has(run("Bob: /team home"), "[Bob] CalviLio » ✖ Your team has not set a home yet (`/team sethome`)!");
        has(run("Bob: /team sethome"), "[Bob] CalviLio » ✖ Only the Leader or Co-Owner can set the team home!");
        run("Alice: move 100 70 100", "Alice: /team");
        // Right click on slot 42 sets the home. The X check right after the left click shows that,
        // with the cooldown bypass from join, the teleport skips the countdown.
        has(run("Alice: click 42 right"), "[Alice] CalviLio » ✔ Team home set at your current location!");
        run("Alice: move 0 65 0", "Alice: click 42 left");
        assertEquals(100.0, player("Alice").getLocation().getX());

        // Revoking the bypass brings back the one-second countdown for both players; moving Alice
        // back to 0 65 0 first makes the later Z check show a real teleport.
        run("perm Alice calvilio.bypass.cooldown false", "perm Bob calvilio.bypass.cooldown false", "Alice: move 0 65 0");
        has(run("Alice: /team home", "Bob: /team home"), "[Alice] CalviLio » ✦ Teleporting to the team home in 1s...");
        // Moving during the countdown cancels only Bob's teleport, so he stays at x 10 while Alice
        // reaches the home.
        run("Bob: move 10 65 10");
        await("[Bob] CalviLio » ✖ Teleportation to Team Home cancelled because you moved!");
        await("[Alice] (action bar) TEAM HOME REACHED");
        assertEquals(100.0, player("Alice").getLocation().getZ());
        assertEquals(10.0, player("Bob").getLocation().getX());
    }

    @Test
    void teamsMembersRolesFriendlyFireAndHomeSurviveRestart() {
        join("Alice", "Bob");
        team("Red", "Alice", "Bob");
        // One promotion makes Bob an ELDER; friendly fire is turned on and the home is set at x
        // 100 before the restart.
        run("Alice: /team promote Bob", "Alice: /team pvp", "Alice: move 100 70 100", "Alice: /team sethome", "restart");
        Team team = teamOf("Bob");
        assertEquals("Red", team.getName());
        assertEquals(TeamRole.ELDER, team.getRole(player("Bob").getUniqueId()));
        assertEquals(TeamRole.LEADER, team.getRole(player("Alice").getUniqueId()));
        assertTrue(team.isFriendlyFire());
        assertEquals(100.0, team.getHomeLocation().getX());
        // After the restart, the stored friendly fire still lets a hit on a teammate land, and the
        // stored membership still blocks creating another team.
        has(run("Alice: attack Bob"), "> Alice hit Bob (Alice's no-damage ticks 0)");
        has(run("Bob: /team create Other"), "[Bob] CalviLio » ✖ You are already in team Red!");
    }
}
