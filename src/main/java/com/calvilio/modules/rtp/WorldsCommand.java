/*
 * Handles the /worlds command, which enables or disables a world for RTP by passing the action and
 * world name to RtpManager.setWorldEnabled and confirming to the sender. Tab completion offers the
 * two actions, then the names of loaded worlds.
 */
package com.calvilio.modules.rtp;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WorldsCommand extends BaseCommand {

    public WorldsCommand(CalviLioPlugin plugin) {
        super(plugin, "worlds", "calvilio.command.worlds", "Enable or disable worlds in RTP GUI", "/worlds <enable|disable> <world>", false, 0L, "rtp");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Both arguments are required. Anything after the second is ignored.
        if (args.length < 2) {
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Usage: <white>/worlds <enable|disable> <world></white>", null);
            return;
        }

        // The action is case-insensitive. The world name is kept exactly as typed and not checked
        // against loaded worlds, so a config entry can be written for any name.
        String action = args[0].toLowerCase();
        String worldName = args[1];

        if (action.equals("enable")) {
            plugin.getRtpManager().setWorldEnabled(worldName, true);
            MessageUtils.send(sender, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✔</gradient> <gray>World <yellow>" + worldName + "</yellow> has been <green><bold>ENABLED</bold></green> in the RTP menu.", null);
        } else if (action.equals("disable")) {
            plugin.getRtpManager().setWorldEnabled(worldName, false);
            MessageUtils.send(sender, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✔</gradient> <gray>World <yellow>" + worldName + "</yellow> has been <red><bold>DISABLED</bold></red> in the RTP menu.", null);
        } else {
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Action must be 'enable' or 'disable'!", null);
            // Returning here skips the success sound for an unknown action.
            return;
        }
        
        // Only players get the sound. The console receives just the message.
        if (sender instanceof Player) {
            SoundUtils.playSuccess((Player) sender);
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> actions = new ArrayList<>();
            actions.add("enable");
            actions.add("disable");
            return actions;
        }
        if (args.length == 2) {
            List<String> worlds = new ArrayList<>();
            // Only currently loaded worlds are suggested, although execute accepts any name.
            for (World w : Bukkit.getWorlds()) {
                worlds.add(w.getName());
            }
            return worlds;
        }
        // Nothing is suggested after the second argument.
        return new ArrayList<>();
    }
}
