package com.calvilio.modules.rtp;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Opens the world picker; the menu itself checks which worlds are enabled and starts the search.
 */
public class RtpCommand extends BaseCommand {

    public RtpCommand(CalviLioPlugin plugin) {
        super(plugin, "rtp", "calvilio.command.rtp", "Teleport to a random safe location", "/rtp", true, 0L, "rtp");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Only a Player can get past this cast; any other sender would fail here with a
        // ClassCastException.
        Player player = (Player) sender;
        // Each call builds its own menu, so no menu state is shared between players or between two
        // uses of /rtp.
        RtpGui gui = new RtpGui(plugin);
        gui.open(player);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // This command takes no arguments, so it never offers completions.
        return new ArrayList<>();
    }
}
