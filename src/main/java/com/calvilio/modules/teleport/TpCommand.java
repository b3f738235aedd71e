/*
 * Handles an admin /tp that picks one of three modes by argument count. One name moves the sender
 * to that player, two names move the first player to the second, and three or more values move the
 * sender to coordinates in their current world. Player lookups use exact names and stop with the
 * player-not-found message before any teleport starts. Each teleport is asynchronous, and
 * particles, sound and the success message are produced only in the future's callback when its
 * result is true. Coordinates go through parseCoordinate, which accepts absolute numbers or
 * ~-relative offsets from the sender's position.
 */
package com.calvilio.modules.teleport;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.ParticleUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpCommand extends BaseCommand {

    public TpCommand(CalviLioPlugin plugin) {
        super(plugin, "tp", "calvilio.command.tp", "Admin teleport command", "/tp <player> [player] or /tp <x> <y> <z>", true, 0, "teleport");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The cast relies on the base command refusing non-player senders, as playerOnly is true.
        Player player = (Player) sender;

        // Argument count alone picks the mode, so a lone numeric argument such as 100 is taken as
        // a player name and ends in player-not-found.
        if (args.length == 1) {
            // TP self to target player
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null || !target.isOnline()) {
                Map<String, String> ph = new HashMap<>();
                ph.put("player", args[0]);
                MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.player-not-found"), ph);
                return;
            }

            // The destination is the target's location at the moment of the call, so if the target
            // moves before the async teleport completes, the sender still lands at the old spot; a
            // false result sends no message at all.
            player.teleportAsync(target.getLocation()).thenAccept(success -> {
                if (success) {
                    ParticleUtils.spawnTeleportComplete(player);
                    SoundUtils.playTeleportComplete(player);
                    
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("target", target.getName());
                    MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("admin-teleport.tp-success", "<gradient:#00FFAA:#0088FF>✔</gradient> Teleported to <yellow><target></yellow>."), placeholders);
                }
            });
        } else if (args.length == 2) {
            // TP PlayerA to PlayerB
            Player playerA = Bukkit.getPlayerExact(args[0]);
            // Both names are resolved before either is checked, and args[0] is reported first, so
            // the sender sees only one error even when both players are absent.
            Player playerB = Bukkit.getPlayerExact(args[1]);

            if (playerA == null || !playerA.isOnline()) {
                Map<String, String> ph = new HashMap<>();
                ph.put("player", args[0]);
                MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.player-not-found"), ph);
                return;
            }
            if (playerB == null || !playerB.isOnline()) {
                Map<String, String> ph = new HashMap<>();
                ph.put("player", args[1]);
                MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.player-not-found"), ph);
                return;
            }

            playerA.teleportAsync(playerB.getLocation()).thenAccept(success -> {
                if (success) {
                    ParticleUtils.spawnTeleportComplete(playerA);
                    SoundUtils.playTeleportComplete(playerA);
                    // The confirmation goes to the command sender, not to playerA, and its text is
                    // built inline rather than read from the messages config.
                    MessageUtils.send(sender, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✔</gradient> <gray>Teleported <yellow>" + playerA.getName() + "</yellow> to <yellow>" + playerB.getName() + "</yellow>.", null);
                }
            });
        } else if (args.length >= 3) {
            // TP to coordinates relative or absolute
            try {
                // Each axis is parsed against the sender's own position, and arguments after the
                // third are ignored; standing at x=10, "~5" gives 15, "~" gives 10 and "-3" gives
                // -3.
                double x = parseCoordinate(player.getLocation().getX(), args[0]);
                double y = parseCoordinate(player.getLocation().getY(), args[1]);
                double z = parseCoordinate(player.getLocation().getZ(), args[2]);

                // Yaw and pitch are copied from the sender, so only the position changes and the
                // facing direction stays the same.
                Location loc = new Location(player.getWorld(), x, y, z, player.getLocation().getYaw(), player.getLocation().getPitch());
                player.teleportAsync(loc).thenAccept(success -> {
                    if (success) {
                        ParticleUtils.spawnTeleportComplete(player);
                        SoundUtils.playTeleportComplete(player);
                        
                        Map<String, String> placeholders = new HashMap<>();
                        // %.1f rounds for display only, so 12.34 shows as 12.3, while the teleport
                        // used the full double.
                        placeholders.put("x", String.format("%.1f", x));
                        placeholders.put("y", String.format("%.1f", y));
                        placeholders.put("z", String.format("%.1f", z));
                        placeholders.put("world", player.getWorld().getName());
                        MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("admin-teleport.tppos-success"), placeholders);
                    }
                });
            } catch (NumberFormatException e) {
                // Any unparsable axis ends here before a teleport is started, and the message
                // echoes the first three raw arguments.
                MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Invalid numbers provided for coordinates: " + args[0] + ", " + args[1] + ", " + args[2], null);
            }
        } else {
            // Reached only with zero arguments, since every count from 1 upward is handled above.
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.invalid-syntax", "<red>Invalid usage: /tp <player> or /tp <x> <y> <z>"), Map.of("usage", usage));
        }
    }

    /**
     * Returns the plain number, or current plus the offset that follows a leading ~; with
     * current=64, "~" gives 64, "~10" gives 74, "~-4.5" gives 59.5 and "70" gives 70. A malformed
     * value such as "~abc" or "x" throws NumberFormatException to the caller.
     */
    private double parseCoordinate(double current, String arg) throws NumberFormatException {
        if (arg.startsWith("~")) {
            if (arg.length() == 1) {
                return current;
            } else {
                return current + Double.parseDouble(arg.substring(1));
            }
        }
        return Double.parseDouble(arg);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // The first two positions list every online player name, and the first also gets "~" and
        // "0" because it may start a coordinate triple; the third gets only those two hints, and
        // later positions get nothing.
        if (args.length == 1 || args.length == 2) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                names.add(p.getName());
            }
            if (args.length == 1) {
                names.add("~");
                names.add("0");
            }
            return names;
        } else if (args.length == 3) {
            List<String> suggestions = new ArrayList<>();
            suggestions.add("~");
            suggestions.add("0");
            return suggestions;
        }
        return new ArrayList<>();
    }
}
