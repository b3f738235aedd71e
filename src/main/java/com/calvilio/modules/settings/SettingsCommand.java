/*
 * Registers the settings command and, when it runs, builds a new settings menu for the sender and
 * opens it. Tab completion always returns an empty list.
 */
package com.calvilio.modules.settings;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SettingsCommand extends BaseCommand {

    public SettingsCommand(CalviLioPlugin plugin) {
        super(plugin, "settings", "calvilio.command.settings",
                "Open the high-end player settings GUI", "/settings", true, 2L, "settings");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The sender must be a player, or this cast throws ClassCastException.
        Player player = (Player) sender;
        // A new menu is built on each run, so it shows the cached settings as they are at this
        // moment.
        SettingsGui gui = new SettingsGui(plugin, player);
        gui.open(player);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return new ArrayList<>();
    }
}
