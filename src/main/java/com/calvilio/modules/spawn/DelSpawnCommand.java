/*
 * Handles the delete-spawn command. It takes the spawn name from the first argument or from the
 * configured default, asks the spawn manager to drop that entry, and reports the outcome through a
 * configured message with a {spawn} placeholder. Sounds play only when the sender is a player, so
 * a console sender gets just the message. Tab completion offers the names the manager currently
 * holds.
 */
package com.calvilio.modules.spawn;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DelSpawnCommand extends BaseCommand {

    public DelSpawnCommand(CalviLioPlugin plugin) {
        super(plugin, "delspawn", "calvilio.command.delspawn", "Admin command to delete a spawn point", "/delspawn [name]", false, 0L, "spawn");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The name is passed on as typed, and the manager lowercases it, so "Hub" and "hub" remove
        // the same entry.
        String spawnName = args.length > 0 ? args[0] : plugin.getConfigManager().getSpawn().getString("settings.default-spawn", "default");

        // True means the in-memory entry existed and was removed. The database delete runs later
        // on a background task, so success here does not confirm that the row is gone.
        if (plugin.getSpawnManager().removeSpawn(spawnName)) {
            Map<String, String> ph = new HashMap<>();
            ph.put("spawn", spawnName);
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("spawn.spawn-removed"), ph);
            if (sender instanceof Player) {
                SoundUtils.playSuccess((Player) sender);
            }
        } else {
            Map<String, String> ph = new HashMap<>();
            ph.put("spawn", spawnName);
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("spawn.spawn-not-found"), ph);
            if (sender instanceof Player) {
                SoundUtils.playError((Player) sender);
            }
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // Keys are stored lowercase, so completions are lowercase too. Copying them into a new
            // list keeps callers from changing the manager's map.
            return new ArrayList<>(plugin.getSpawnManager().getSpawns().keySet());
        }
        return new ArrayList<>();
    }
}
