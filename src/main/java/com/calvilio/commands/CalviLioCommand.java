/*
 * Implements the admin command: no arguments or help prints a fixed command list, reload reloads
 * the plugin, stats prints a few live figures, and anything else prints build information. All
 * guards come from the base class, which requires one permission node and sets no cooldown or
 * module. Tab completion offers the four sub-commands, leaving prefix filtering to the base class.
 */
package com.calvilio.commands;

import com.calvilio.CalviLioPlugin;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Main admin command for CalviLio: /calvilio [reload|help|stats|version]
 */
public class CalviLioCommand extends BaseCommand {

    public CalviLioCommand(CalviLioPlugin plugin) {
        // Requires calvilio.command.calvilio or calvilio.*. There is no cooldown and no module key, so
        // it still works when every module is disabled.
        super(plugin, "calvilio", "calvilio.command.calvilio", "Main administrative command for CalviLio", "/calvilio [reload|help|stats|version]", false, 0L);
    }

    /**
     * Sub-commands are not separately permission-checked; any sender that passed the base class
     * check may reload.
     */
    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelpMenu(sender, "CalviLio - Ultimate Premium Core", Arrays.asList(
                "<yellow>/calvilio reload</yellow> <gray>- Reload all YAML configurations & modules",
                "<yellow>/calvilio stats</yellow> <gray>- View live cache and memory statistics",
                "<yellow>/calvilio version</yellow> <gray>- Display build & dependency information",
                "<yellow>/settings</yellow> <gray>- Open player settings GUI",
                "<yellow>/ah</yellow> <gray>- Open Auction House",
                "<yellow>/tpa / tpaccept / tpdeny</yellow> <gray>- Teleportation commands",
                "<yellow>/team</yellow> <gray>- Open Team management",
                "<yellow>/rtp</yellow> <gray>- Random teleport to safe coordinates",
                "<yellow>/profile [player]</yellow> <gray>- View combat and server statistics",
                "<yellow>/spawn / setspawn</yellow> <gray>- Server spawn waypoints",
                "<yellow>/cleaner now</yellow> <gray>- Manually trigger lag cleaner sweep"
            ));
            return;
        }

        // Lower-casing first lets RELOAD and Reload match the same case.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                plugin.reload();
                // The confirmation is read after reload, so it comes from the freshly loaded
                // messages configuration.
                MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.reloaded", "<gradient:#00FFAA:#0088FF>✔</gradient> All CalviLio configurations and modules have been reloaded!"), null);
                // Only players hear the success sound; the console gets just the message.
                if (sender instanceof Player p) SoundUtils.playSuccess(p);
            }
            case "stats" -> {
                MessageUtils.sendRaw(sender, "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>", null);
                MessageUtils.sendRaw(sender, "<gradient:#00FFAA:#0088FF><bold>CalviLio System Statistics</bold></gradient>", null);
                MessageUtils.sendRaw(sender, " <gray>• Active Auctions: <green>" + plugin.getAuctionManager().getActiveListings().size(), null);
                // Not a count: it shows Active if a team named default exists, otherwise Ready.
                MessageUtils.sendRaw(sender, " <gray>• Loaded Teams: <green>" + (plugin.getTeamManager().getTeam("default") != null ? "Active" : "Ready"), null);
                MessageUtils.sendRaw(sender, " <gray>• Registered Spawns: <green>" + plugin.getSpawnManager().getSpawns().size(), null);
                // Falls back to SQLITE when storage.type is missing from the database
                // configuration.
                MessageUtils.sendRaw(sender, " <gray>• Database Type: <yellow>" + plugin.getConfigManager().getDatabase().getString("storage.type", "SQLITE"), null);
                MessageUtils.sendRaw(sender, "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>", null);
            }
            // "version" and any unknown sub-command show the build information
            default -> {
                MessageUtils.sendRaw(sender, "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>", null);
                // The version and target lines are fixed text, not read from the plugin
                // description or server.
                MessageUtils.sendRaw(sender, "<gradient:#00FFAA:#0088FF><bold>CalviLio</bold></gradient> <gray>v1.0.0-PREMIUM", null);
                MessageUtils.sendRaw(sender, " <gray>• Target: <white>PaperMC 1.21+ | Java 21", null);
                MessageUtils.sendRaw(sender, " <gray>• Built with: <green>SOLID Principles & Async Thread Safe Architecture", null);
                MessageUtils.sendRaw(sender, "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>", null);
            }
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Suggests only for the first argument; the base class then narrows by prefix, so st
        // leaves stats.
        if (args.length == 1) {
            List<String> sub = new ArrayList<>();
            sub.add("reload");
            sub.add("help");
            sub.add("stats");
            sub.add("version");
            return sub;
        }
        // Later arguments get no suggestions because no sub-command takes any.
        return new ArrayList<>();
    }

}
