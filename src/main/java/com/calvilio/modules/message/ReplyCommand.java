package com.calvilio.modules.message;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Answers the last private-message partner, whichever side started the conversation. No module
 * toggle gates it.
 */
public class ReplyCommand extends BaseCommand {

    public ReplyCommand(CalviLioPlugin plugin) {
        super(plugin, "reply", "calvilio.command.reply", "Reply to your last private message", "/reply <message>", true, 0L);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;

        // A bare /reply shows the usage line and does not look up the partner.
        if (args.length < 1) {
            Map<String, String> ph = new HashMap<>();
            ph.put("usage", usage);
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.invalid-syntax"), ph);
            return;
        }

        // MessageManager finds the partner, checks that they are still online and escapes the text.
        plugin.getMessageManager().replyMessage(player, String.join(" ", args));
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // The arguments are free text, so there is nothing to suggest.
        return new ArrayList<>();
    }
}
