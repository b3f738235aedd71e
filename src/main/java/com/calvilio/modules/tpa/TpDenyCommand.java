/*
 * Refuses a pending teleport request addressed to the sender, chosen as in TpAcceptCommand: by the
 * named player's UUID, or the manager's latest request when no name is given. Unlike accept, no
 * menu is opened, and denyRequest is called directly once the request is found and is not expired.
 */
package com.calvilio.modules.tpa;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpDenyCommand extends BaseCommand {

    public TpDenyCommand(CalviLioPlugin plugin) {
        super(plugin, "tpdeny", "calvilio.command.tpdeny", "Deny an incoming teleport request", "/tpdeny [player]", true, 0, "tpa");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        TpaRequest request = null;

        if (args.length > 0) {
            // An offline or misspelled name resolves to null and leaves request null, which ends
            // in the decline error message.
            Player requestSender = Bukkit.getPlayerExact(args[0]);
            if (requestSender != null) {
                for (TpaRequest req : plugin.getTpaManager().getAllRequestsToTarget(player.getUniqueId())) {
                    if (req.getSenderUuid().equals(requestSender.getUniqueId())) {
                        request = req;
                        break;
                    }
                }
            }
        } else {
            request = plugin.getTpaManager().getLatestRequestToTarget(player.getUniqueId());
        }

        if (request == null || request.isExpired()) {
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>You do not have any active teleport requests to decline.", null);
            return;
        }

        // Any reply to either player is left to denyRequest, because this method sends nothing
        // itself when the request is found.
        plugin.getTpaManager().denyRequest(request);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Suggests the names of online players who have a request pending to the sender.
        if (args.length == 1) {
            Player player = (Player) sender;
            List<String> names = new ArrayList<>();
            for (TpaRequest req : plugin.getTpaManager().getAllRequestsToTarget(player.getUniqueId())) {
                Player p = Bukkit.getPlayer(req.getSenderUuid());
                if (p != null && p.isOnline()) {
                    names.add(p.getName());
                }
            }
            return names;
        }
        return new ArrayList<>();
    }
}
