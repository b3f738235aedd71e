/*
 * Checks teleport requests, admin teleport commands and private messages by running player and
 * console commands and matching the output lines. configure() sets a 60-second request timeout and
 * a 2-second countdown. Lines produced by these timers are polled from the transcript with
 * awaitLine, while the rest are read from what run returns. A listener on TpaRequestEvent shows
 * that cancelling the event stops a request before anyone is told.
 */
package com.calvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import com.calvilio.api.events.TpaRequestEvent;

/** TPA requests, admin teleports and private messages, driven from the console. */
class TpaTeleportMessageTest extends ServerTestBase {

    /**
     * This prefix of the plugin's own messages follows the bracketed receiver name, as in
     * "[Alice]" + P + text.
     */
    private static final String P = " CalviLio » ";
    /**
     * "60" appears only once, so the expiry test's replace turns just the timeout into 1 second.
     */
    private static final String TPA_YML = "enabled: true\nsettings:\n  timeout-seconds: 60\n  countdown-seconds: 2\n";

    @Override
    protected void configure() throws IOException {
        writeConfig("tpa.yml", TPA_YML);
    }

    private static void has(List<String> out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), line + "\n---\n" + String.join("\n", out));
    }

    /** Polls the transcript for a line that comes from a timer. */
    private void awaitLine(String line) throws InterruptedException {
        // Makes up to 100 waits of 50 ms, about five seconds; the final has turns a timeout into a
        // failure that prints the whole transcript.
        for (int i = 0; i < 100 && !server.getTranscript().contains(line); i++) Thread.sleep(50);
        has(server.getTranscript(), line);
    }

    /**
     * The world name is compared along with the coordinates, because /tppos can change worlds.
     */
    private void assertAt(String name, double x, double y, double z, String world) {
        Location l = player(name).getLocation();
        assertEquals(List.of(world, x, y, z), List.of(l.getWorld().getName(), l.getX(), l.getY(), l.getZ()), name);
    }

    // ---------------------------------------------------------------- TPA

    @Test
    void tpaAcceptedInTheGuiTeleportsTheSenderToTheTargetAfterTheCountdown() throws Exception {
        List<String> out = run("join Alice", "join Bob", "Bob: move 10 65 10", "Alice: /tpa Bob");
        has(out, "[Alice]" + P + "✔ Teleport request sent to Bob. It expires in 60s.",
                "[Bob] TPA » Alice sent you a teleport request! Type /tpaccept Alice or /tpdeny Alice.");

        // /tpaccept with no name opens a confirm menu with accept at 11, decline at 15 and the
        // sender's head at 13.
        out = run("Bob: /tpaccept", "Bob: view 11", "Bob: view 15", "Bob: view 13");
        has(out, "> slot 11: LIME_CONCRETE x1 \"✔ ACCEPT TELEPORT\"", "> slot 15: RED_CONCRETE x1 \"✖ DECLINE TELEPORT\"",
                "> slot 13: PLAYER_HEAD x1 \"Alice\"", ">   | Request Type: TPA");
        // The regex accepts 50 to 59 seconds, leaving room for time to pass after the 60-second
        // request was made.
        assertTrue(out.stream().anyMatch(l -> l.matches(">   \\| Expires in: 5\\ds")), String.join("\n", out));

        out = run("Bob: click 11");
        has(out, "[Alice]" + P + "✔ Teleport request from Alice to Bob accepted! Teleporting in 2s...",
                "[Bob]" + P + "✔ Teleport request from Alice to Bob accepted! Teleporting in 2s...");
        // The teleport runs only after the 2-second countdown, so its lines are awaited instead of
        // read from run's output.
        awaitLine("[Bob]" + P + "✔ Alice has teleported to your location.");
        has(server.getTranscript(), "[Alice]" + P + "✔ Teleported!");
        assertAt("Alice", 10, 65, 10, "world");
    }

    @Test
    void tpahereMovesTheTargetAndMovingDuringTheCountdownCancelsIt() throws Exception {
        run("join Alice", "join Bob", "join Carol", "Bob: move 10 65 10", "Carol: move -7 65 4",
                "Alice: /tpahere Bob", "Bob: /tpaccept", "Bob: click 11", "Bob: move 20 65 20");
        awaitLine("[Bob]" + P + "✖ Teleportation cancelled because you moved!");
        assertAt("Bob", 20, 65, 20, "world");

        // A sender with calvilio.bypass.cooldown has no countdown: the target comes at once.
        run("perm Carol calvilio.bypass.cooldown", "Carol: /tpahere Bob", "Bob: /tpaccept Carol", "Bob: click 11");
        awaitLine("[Carol]" + P + "✔ Bob has teleported to your location.");
        assertAt("Bob", -7, 65, 4, "world");
        assertAt("Carol", -7, 65, 4, "world");
    }

    @Test
    void declineAndCancelTellBothAndTpacceptNamePicksThatSender() {
        List<String> out = run("join Alice", "join Bob", "join Carol", "perm Carol calvilio.bypass.cooldown",
                "Alice: /tpa Bob", "Carol: /tpa Bob", "Bob: /tpaccept Alice", "Bob: view 13");
        has(out, "> slot 13: PLAYER_HEAD x1 \"Alice\"");

        out = run("Bob: click 15");
        has(out, "[Alice]" + P + "✖ Bob declined your teleport request.", "[Bob]" + P + "✖ You declined the teleport request from Alice.");
        // The second /tpacancel finds nothing left, and /tpdeny fails because one request was
        // declined and the other cancelled.
        out = run("Carol: /tpacancel", "Carol: /tpacancel", "Bob: /tpdeny");
        has(out, "[Carol]" + P + "✖ Your teleport request to Bob has been cancelled.",
                "[Bob]" + P + "⚠ Teleport request from Carol was cancelled.",
                "[Carol]" + P + "✖ You have no pending teleport requests.",
                "[Bob]" + P + "✖ You do not have any active teleport requests to decline.");
    }

    @Test
    void aRequestExpiresAfterTheTimeoutAndBothAreTold() throws Exception {
        // The config is rewritten on disk and applied with /calvilio reload, so the 1-second
        // timeout takes effect without a restart.
        writeConfig("tpa.yml", TPA_YML.replace("60", "1"));
        run("console: /calvilio reload", "join Alice", "join Bob", "Alice: /tpa Bob");
        String expired = P + "✖ The teleport request from Alice to Bob has expired.";
        awaitLine("[Alice]" + expired);
        awaitLine("[Bob]" + expired);
        // The expired request is gone, so accepting finds nothing.
        has(run("Bob: /tpaccept"), "[Bob]" + P + "✖ You do not have any active teleport requests.");
    }

    @Test
    void requestsAreRefusedForUsageUnknownSelfPendingAndCooldown() {
        List<String> out = run("join Alice", "join Bob", "join Carol", "perm Alice calvilio.bypass.cooldown",
                "Alice: /tpa", "Alice: /tpa Zed", "Alice: /tpahere Alice", "Alice: /tpa Bob", "Alice: /tpa Carol",
                "Carol: /tpa Zed", "Carol: /tpa Bob");
        has(out, "[Alice]" + P + "✖ Invalid usage! Try /tpa <player>",
                "[Alice]" + P + "✖ Player Zed is not online or does not exist.",
                "[Alice]" + P + "✖ You cannot teleport to yourself!",
                "[Alice]" + P + "✖ You already have a pending request to Bob! Use /tpacancel first.");
        // Carol has no bypass, so even her failed /tpa Zed starts the cooldown, and her /tpa Bob
        // right after is refused with 4 or 5 seconds left.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[Carol\\]" + P + "✖ Please wait [45]s before using this command again\\.")), String.join("\n", out));
        assertFalse(out.contains("[Carol] TPA » Alice sent you a teleport request! Type /tpaccept Alice or /tpdeny Alice."));
    }

    @Test
    void toggledOffTargetsRefuseUnlessBypassedAndAutoAcceptAcceptsAtOnce() {
        List<String> out = run("join Alice", "join Bob", "join Carol", "perm Alice calvilio.bypass.cooldown",
                "Bob: /tpatoggle", "Alice: /tpa Bob", "perm Carol calvilio.bypass.tpatoggle", "Carol: /tpa Bob", "Carol: /tpacancel");
        has(out, "[Alice]" + P + "✖ Bob is not accepting teleport requests.",
                "[Carol]" + P + "✔ Teleport request sent to Bob. It expires in 60s.");

        // tpahere incoming off (settings slot 11) refuses /tpahere only; auto-accept (slot 20) accepts at once.
        out = run("Bob: /tpatoggle", "Bob: /settings", "Bob: click 11", "Bob: click 20", "Bob: close",
                "Alice: /tpahere Bob", "Bob: move 5 65 5", "Alice: /tpa Bob");
        has(out, "[Alice]" + P + "✖ Player Bob has incoming /tpahere requests toggled OFF.",
                "[Alice]" + P + "✦ Bob has Auto-Accept toggled ON!",
                "[Bob]" + P + "✔ Teleport request from Alice to Bob accepted! Teleporting in 0s...");
        assertAt("Alice", 5, 65, 5, "world");
    }

    /**
     * Public, static and with a public handler, so Bukkit can register and call it; it cancels
     * every request and records the sender, the target and whether the request was a tpahere.
     */
    public static class Canceller implements Listener {
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void onRequest(TpaRequestEvent e) {
            seen.add(e.getSender().getName() + ">" + e.getTarget().getName() + " here=" + e.isTpaHere());
            e.setCancelled(true);
        }
    }

    @Test
    void aCancelledTpaRequestEventStopsTheRequest() {
        Canceller listener = new Canceller();
        // Registered under the plugin under test; after the event is cancelled the sender gets no
        // message and Bob holds no request.
        Bukkit.getPluginManager().registerEvents(listener, plugin());
        List<String> out = run("join Alice", "join Bob", "Alice: /tpahere Bob", "Bob: /tpaccept");
        assertEquals(List.of("Alice>Bob here=true"), listener.seen);
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[Alice]")), String.join("\n", out));
        has(out, "[Bob]" + P + "✖ You do not have any active teleport requests.");
    }

    // ---------------------------------------------------------------- admin teleports

    @Test
    void adminTeleportsMoveTheRightPlayerToTheRightPlace() {
        run("join Alice op", "join Bob", "join Carol", "Bob: move 10 65 10", "Carol: move -5 70 3");
        has(run("Alice: /tp Bob"), "[Alice]" + P + "✔ Teleported to Bob.");
        assertAt("Alice", 10, 65, 10, "world");
        has(run("Alice: /tp Carol Bob"), "[Alice]" + P + "✔ Teleported Carol to Bob.");
        assertAt("Carol", 10, 65, 10, "world");
        // Tilde values are relative to Alice's position at Bob's spot: ~ ~5 ~-2.5 from 10 65 10
        // gives 10, 70, 7.5.
        has(run("Alice: /tp ~ ~5 ~-2.5"), "[Alice]" + P + "✔ Teleported to 10.0, 70.0, 7.5 in world.");
        assertAt("Alice", 10, 70, 7.5, "world");
        has(run("Alice: /tp 100 80 -20"), "[Alice]" + P + "✔ Teleported to 100.0, 80.0, -20.0 in world.");
        has(run("Alice: /tphere Bob"), "[Alice]" + P + "✔ Teleported Bob to your location.", "[Bob]" + P + "✦ You were teleported to Alice.");
        assertAt("Bob", 100, 80, -20, "world");
        // /tppos takes an optional world name, here the nether world.
        has(run("Alice: /tppos 5 66 5 world_nether"), "[Alice]" + P + "✔ Teleported to 5.0, 66.0, 5.0 in world_nether.");
        assertAt("Alice", 5, 66, 5, "world_nether");
    }

    @Test
    void adminTeleportsAnswerBadInputWithTheirMessages() {
        // Bob lacks the tp permission; the other commands are Alice's malformed input, three of
        // them naming the offline Zed and one naming a missing world.
        List<String> out = run("join Alice op", "join Bob", "Bob: /tp Alice",
                "Alice: /tp", "Alice: /tphere", "Alice: /tppos 1 2",
                "Alice: /tp a b c", "Alice: /tp ~x 1 2", "Alice: /tppos a 2 3",
                "Alice: /tp Zed", "Alice: /tp Bob Zed", "Alice: /tphere Zed", "Alice: /tppos 7 66 7 narnia");
        has(out, "[Bob]" + P + "✖ You lack the required permission: calvilio.command.tp",
                "[Alice]" + P + "✖ Invalid usage! Try /tp <player> [player] or /tp <x> <y> <z>",
                "[Alice]" + P + "✖ Invalid usage! Try /tphere <player>",
                "[Alice]" + P + "✖ Invalid usage! Try /tppos <x> <y> <z> [world]",
                "[Alice]" + P + "✖ Invalid numbers provided for coordinates: a, b, c",
                "[Alice]" + P + "✖ Invalid numbers provided for coordinates: ~x, 1, 2",
                "[Alice]" + P + "✖ Coordinates must be numbers!",
                "[Alice]" + P + "✖ World narnia not found. Using your current world.");
        // /tp Zed, /tp Bob Zed and /tphere Zed all give this same line, so it is counted rather
        // than just looked for.
        assertEquals(3, out.stream().filter(l -> l.equals("[Alice]" + P + "✖ Player Zed is not online or does not exist.")).count());
        assertAt("Alice", 7, 66, 7, "world");
    }

    // ---------------------------------------------------------------- private messages

    @Test
    void privateMessagesReachBothSidesAsPlainTextAndReplyGoesBack() {
        List<String> out = run("join Bob", "join Carol", "Bob: /msg Carol hello <red>there</red>");
        // The tags stay literal text on both the sender's and the receiver's side.
        has(out, "[Bob] YOU » Carol: hello <red>there</red>", "[Carol] Bob » YOU: hello <red>there</red>");
        // /reply goes to the last partner in either direction: Carol's reply reaches Bob and Bob's
        // goes back to Carol.
        has(run("Carol: /reply hi back"), "[Carol] YOU » Bob: hi back", "[Bob] Carol » YOU: hi back");
        has(run("Bob: /reply again"), "[Bob] YOU » Carol: again", "[Carol] Bob » YOU: again");
    }

    @Test
    void privateMessagesOffRefusesUnlessAdminAndReplyNeedsAnOnlinePartner() {
        List<String> out = run("join Alice", "join Bob", "join Carol", "Carol: /settings", "Carol: click 16", "Carol: close",
                "Bob: /msg Carol are you there", "Bob: /reply hi", "Bob: /msg Carol", "Bob: /reply",
                "perm Alice calvilio.admin.*", "Alice: /msg Carol admin here", "perm Bob calvilio.*", "Bob: /msg Carol now",
                "quit Bob", "Carol: /reply still there?");
        // Slot 16 of /settings turns Carol's private messages off. Bob's refused /msg leaves him
        // no reply partner, calvilio.admin.* and calvilio.* both get through, and once Bob quits,
        // Carol's reply to him fails.
        has(out, "[Bob]" + P + "✖ Player Carol has private messages toggled OFF in their settings.",
                "[Bob]" + P + "✖ You have nobody to reply to right now.",
                "[Bob]" + P + "✖ Invalid usage! Try /msg <player> <message>",
                "[Bob]" + P + "✖ Invalid usage! Try /reply <message>",
                "[Carol] Alice » YOU: admin here", "[Carol] Bob » YOU: now",
                "[Carol]" + P + "✖ That player is no longer online.");
    }
}
