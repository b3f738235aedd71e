/*
 * Cancels the sender's own outgoing teleport request by passing their UUID to the manager's
 * cancelRequest; arguments are ignored and there are no tab suggestions.
 */
package com.calvilio.modules.tpa;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaCancelCommand extends BaseCommand {

    public TpaCancelCommand(CalviLioPlugin plugin) {
        super(plugin, "tpacancel", "calvilio.command.tpacancel", "Cancel your pending sent teleport request", "/tpacancel", true, 0, "tpa");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        // Any feedback, including when there is nothing to cancel, comes from cancelRequest,
        // because this method sends no message itself.
        plugin.getTpaManager().cancelRequest(player.getUniqueId());
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return new ArrayList<>();
    }
}
