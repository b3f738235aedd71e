/*
 * Handles the cleaner command: a first argument of now or run forces an immediate sweep through
 * the cleaner manager, and anything else reports how many seconds remain until the next automatic
 * sweep.
 */
package com.calvilio.modules.cleaner;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * Interactive status-view command for the lag entity cleaner.
 */
public class CleanerCommand extends BaseCommand {

    public CleanerCommand(CalviLioPlugin plugin) {
        super(plugin, "cleaner", "calvilio.command.cleaner", "Manually trigger or check the lag cleaner", "/cleaner [now|status]", false, 0L, "cleaner");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Any other first argument, including status, or no argument at all, falls through to the
        // status message; run is accepted even though tab completion offers only now and status.
        if (args.length > 0 && (args[0].equalsIgnoreCase("now") || args[0].equalsIgnoreCase("run"))) {
            plugin.getCleanerManager().runClean(true);
        } else {
            Map<String, String> ph = new HashMap<>();
            ph.put("seconds", String.valueOf(plugin.getCleanerManager().getRemainingSeconds()));
            MessageUtils.send(sender, plugin.getPrefix(), "<gray>Lag Cleaner is scheduled to run in <yellow><seconds>s</yellow>. Type <white>/cleaner now</white> to trigger immediately.", ph);
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> sub = new ArrayList<>();
            sub.add("now");
            sub.add("status");
            return sub;
        }
        return new ArrayList<>();
    }
}
