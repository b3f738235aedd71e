/*
 * Teleports the sender to absolute coordinates, optionally in another world named by a fourth
 * argument. The three numbers are parsed first and the world is resolved next. A Location is then
 * built that keeps the sender's facing, and the async teleport reports success with rounded
 * coordinates and the world name. Unlike the coordinate mode of /tp, no ~ relative syntax is read
 * here.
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
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpPosCommand extends BaseCommand {

    public TpPosCommand(CalviLioPlugin plugin) {
        super(plugin, "tppos", "calvilio.command.tppos", "Teleport to specific coordinates", "/tppos <x> <y> <z> [world]", true, 0, "teleport");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;

        // Fewer than three arguments stops with the usage message; anything after the fourth is
        // ignored.
        if (args.length < 3) {
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.invalid-syntax", "<red>Usage: /tppos <x> <y> <z> [world]"), Map.of("usage", usage));
            return;
        }

        try {
            // Double.parseDouble rejects "~" and other non-numbers with NumberFormatException, and
            // the catch below turns that into one error message before any world lookup.
            double x = Double.parseDouble(args[0]);
            double y = Double.parseDouble(args[1]);
            double z = Double.parseDouble(args[2]);
            World world = player.getWorld();

            // An unknown world name doesn't stop the command: the sender is warned and is still
            // teleported to the same coordinates in their current world.
            if (args.length >= 4) {
                World w = Bukkit.getWorld(args[3]);
                if (w != null) {
                    world = w;
                } else {
                    MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>World <yellow>" + args[3] + "</yellow> not found. Using your current world.", null);
                }
            }

            // world may be reassigned above, so it isn't effectively final and can't be captured
            // by the lambda, but this copy can.
            World finalWorld = world;
            Location loc = new Location(finalWorld, x, y, z, player.getLocation().getYaw(), player.getLocation().getPitch());
            player.teleportAsync(loc).thenAccept(success -> {
                if (success) {
                    ParticleUtils.spawnTeleportComplete(player);
                    SoundUtils.playTeleportComplete(player);
                    
                    Map<String, String> ph = new HashMap<>();
                    // Each axis is shown to one decimal place, for example 12.34 as 12.3, while
                    // the Location keeps the parsed value.
                    ph.put("x", String.format("%.1f", x));
                    ph.put("y", String.format("%.1f", y));
                    ph.put("z", String.format("%.1f", z));
                    ph.put("world", finalWorld.getName());
                    MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("admin-teleport.tppos-success"), ph);
                }
            });
        } catch (NumberFormatException e) {
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Coordinates must be numbers!", null);
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Any of the first three positions, including an empty argument list, gets the fixed hints
        // 0, 64 and 100; the fourth lists the loaded worlds by name.
        if (args.length <= 3) {
            List<String> suggestions = new ArrayList<>();
            suggestions.add("0");
            suggestions.add("64");
            suggestions.add("100");
            return suggestions;
        } else if (args.length == 4) {
            List<String> worlds = new ArrayList<>();
            for (World w : Bukkit.getWorlds()) {
                worlds.add(w.getName());
            }
            return worlds;
        }
        return new ArrayList<>();
    }
}
