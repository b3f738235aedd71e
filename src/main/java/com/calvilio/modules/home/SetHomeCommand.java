package com.calvilio.modules.home;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Saves the current location as a home; with no name the default name is used. Extra arguments are
 * ignored.
 */
public class SetHomeCommand extends BaseCommand {

    public SetHomeCommand(CalviLioPlugin plugin) {
        super(plugin, "sethome", "calvilio.command.sethome", "Set a personal home at your location", "/sethome [name]", true, 0L, "homes");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        // Without a name, setHome falls back to the configured default home name; it also checks
        // the name rules and the home limit and sends every message.
        plugin.getHomeManager().setHome(player, args.length > 0 ? args[0] : null);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Existing names are offered because setting one again moves that home.
        if (args.length == 1 && sender instanceof Player player) {
            return new ArrayList<>(plugin.getHomeManager().getHomes(player.getUniqueId()).keySet());
        }
        return new ArrayList<>();
    }
}
