/*
 * Saves the issuing player's current position as a spawn point, named by the first argument or by
 * the configured default name. It then confirms with the spawn-set message and a success sound.
 * Using a name that already exists overwrites that spawn.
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

public class SetSpawnCommand extends BaseCommand {

    public SetSpawnCommand(CalviLioPlugin plugin) {
        super(plugin, "setspawn", "calvilio.command.setspawn", "Admin command to set a spawn location", "/setspawn [name]", true, 0L, "spawn");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The unchecked cast requires that only players reach execute.
        Player player = (Player) sender;
        String spawnName = args.length > 0 ? args[0] : plugin.getConfigManager().getSpawn().getString("settings.default-spawn", "default");

        // The manager stores a copy of the location and writes it to the database asynchronously,
        // so the confirmation below goes out before the save finishes.
        plugin.getSpawnManager().setSpawn(spawnName, player.getLocation());

        Map<String, String> ph = new HashMap<>();
        ph.put("spawn", spawnName);
        MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("spawn.spawn-set"), ph);
        SoundUtils.playSuccess(player);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return new ArrayList<>(plugin.getSpawnManager().getSpawns().keySet());
        }
        return new ArrayList<>();
    }
}
