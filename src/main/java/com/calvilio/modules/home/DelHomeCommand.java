/*
 * Deletes one of the player's homes by passing the first argument, if any, to HomeManager.delHome;
 * later arguments are ignored. Completion offers the player's existing home names.
 */
package com.calvilio.modules.home;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DelHomeCommand extends BaseCommand {

    public DelHomeCommand(CalviLioPlugin plugin) {
        super(plugin, "delhome", "calvilio.command.delhome", "Delete one of your personal homes", "/delhome [name]", true, 0L, "homes");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        // Without a name, delHome targets the configured default home name.
        plugin.getHomeManager().delHome(player, args.length > 0 ? args[0] : null);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1 && sender instanceof Player player) {
            // Names come from the cached homes map, so a player whose homes have not finished
            // loading gets no suggestions, and console gets an empty list.
            return new ArrayList<>(plugin.getHomeManager().getHomes(player.getUniqueId()).keySet());
        }
        return new ArrayList<>();
    }
}
