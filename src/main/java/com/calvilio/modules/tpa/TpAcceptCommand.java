/*
 * Finds a pending teleport request addressed to the sender and opens a confirmation menu for it
 * instead of accepting it at once. With a name, the request is picked from all requests to the
 * sender by matching that player's UUID; without one, the manager's latest request is used.
 * Acceptance or refusal then happens through the buttons of TpaAcceptGui.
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

public class TpAcceptCommand extends BaseCommand {

    public TpAcceptCommand(CalviLioPlugin plugin) {
        super(plugin, "tpaccept", "calvilio.command.tpaccept", "Accept an incoming teleport request", "/tpaccept [player]", true, 0, "tpa");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        TpaRequest request = null;

        if (args.length > 0) {
            // The named player must be online for getPlayerExact to resolve them; otherwise
            // request stays null and the "no active requests" message is shown even if one exists.
            Player requestSender = Bukkit.getPlayerExact(args[0]);
            if (requestSender != null) {
                // If the same player has sent more than one request, the first match in the
                // manager's list is used.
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

        // Expiry is checked as well as existence, so a stale request found by either path is
        // treated as none.
        if (request == null || request.isExpired()) {
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>You do not have any active teleport requests.", null);
            return;
        }

        // Open interactive TpaAccept confirmation interface
        TpaAcceptGui gui = new TpaAcceptGui(plugin, player, request);
        gui.open(player);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Suggests only the senders of requests to this player who are currently online.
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
