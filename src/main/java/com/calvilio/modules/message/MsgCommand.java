package com.calvilio.modules.message;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sends a private message; the self check, the target's privacy setting and the reply partner are
 * all handled by MessageManager. No module toggle gates it.
 */
public class MsgCommand extends BaseCommand {

    public MsgCommand(CalviLioPlugin plugin) {
        super(plugin, "msg", "calvilio.command.msg", "Send a private message to a player", "/msg <player> <message>", true, 0L);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;

        // A name alone is not enough: there must be at least one word of message.
        if (args.length < 2) {
            Map<String, String> ph = new HashMap<>();
            ph.put("usage", usage);
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.invalid-syntax"), ph);
            return;
        }

        // Matches the whole name, ignoring case, but never a prefix. "Ste" does not find "Steve".
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null || !target.isOnline()) {
            Map<String, String> ph = new HashMap<>();
            ph.put("player", args[0]);
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.player-not-found"), ph);
            return;
        }

        // The words are joined back with single spaces; MessageManager escapes the text before it
        // goes into markup.
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        plugin.getMessageManager().sendMessage(player, target, message);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Only the first argument is a name; the message words get no suggestions.
        if (args.length <= 1) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The sender is left out because a message to oneself is refused. The comparison
                // is case-sensitive.
                if (!p.getName().equals(sender.getName())) {
                    names.add(p.getName());
                }
            }
            return names;
        }
        return new ArrayList<>();
    }
}
