/*
 * Teleports a player to a named spawn point or to the default one. An unknown name gets an inline
 * error message. Otherwise the command either opens a confirmation menu or goes straight to the
 * spawn manager's countdown teleport, which handles the countdown, the movement check and the
 * effects.
 */
package com.calvilio.modules.spawn;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SpawnCommand extends BaseCommand {

    public SpawnCommand(CalviLioPlugin plugin) {
        super(plugin, "spawn", "calvilio.command.spawn", "Teleport to a server spawn point", "/spawn [name]", true, 3L, "spawn");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        String spawnName = args.length > 0 ? args[0] : plugin.getConfigManager().getSpawn().getString("settings.default-spawn", "default");

        // This check runs here so that an unknown name fails before any menu opens. The manager
        // repeats the lookup when the teleport actually starts.
        if (plugin.getSpawnManager().getSpawn(spawnName) == null) {
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Spawn point <yellow>" + spawnName + "</yellow> does not exist!", null);
            return;
        }

        boolean useGui = plugin.getConfigManager().getSpawn().getBoolean("settings.use-confirmation-gui", true);
        // The menu appears only for the bare command while use-confirmation-gui is on, which it is
        // by default. Naming a spawn, as in /spawn hub, always skips the menu and teleports
        // directly.
        if (useGui && args.length == 0) {
            SpawnConfirmGui gui = new SpawnConfirmGui(plugin, player, spawnName);
            gui.open(player);
        } else {
            plugin.getSpawnManager().startSpawnTeleport(player, spawnName);
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return new ArrayList<>(plugin.getSpawnManager().getSpawns().keySet());
        }
        return new ArrayList<>();
    }
}
