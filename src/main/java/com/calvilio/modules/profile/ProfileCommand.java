package com.calvilio.modules.profile;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Shows the profile menu of the sender or of another online player. No module toggle gates it.
 */
public class ProfileCommand extends BaseCommand {

    public ProfileCommand(CalviLioPlugin plugin) {
        super(plugin, "profile", "calvilio.command.profile", "View your profile or another player's", "/profile [player]", true, 0L);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player viewer = (Player) sender;
        // With no argument the sender views their own profile.
        Player target = viewer;

        if (args.length > 0) {
            // Only online players can be shown, since ProfileGui reads live health, food and
            // position from a Player.
            target = Bukkit.getPlayerExact(args[0]);
            // getPlayerExact matches the whole name, ignoring case. A partial name reports
            // player-not-found.
            if (target == null || !target.isOnline()) {
                Map<String, String> ph = new HashMap<>();
                ph.put("player", args[0]);
                MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.player-not-found"), ph);
                return;
            }
        }

        // The viewer and the target are kept apart, so the menu opens for the viewer while it
        // reads the target's data.
        ProfileGui gui = new ProfileGui(plugin, viewer, target);
        gui.open(viewer);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Only the first argument gets suggestions. Any further arguments are ignored by execute.
        if (args.length == 1) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The sender's own name is left out, since the bare command already shows their
                // own profile.
                if (!p.getName().equals(sender.getName())) {
                    names.add(p.getName());
                }
            }
            return names;
        }
        return new ArrayList<>();
    }
}
