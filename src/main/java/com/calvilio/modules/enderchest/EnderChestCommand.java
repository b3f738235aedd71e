/*
 * Opens an expanded ender chest. With no argument the sender opens their own chest. With a player
 * name, a sender holding the others permission, the admin wildcard or the global wildcard opens
 * that player's chest instead. In both cases the row count is taken from the manager for the
 * chest's owner, not the viewer, and a chest GUI is built for viewer and owner. Tab completion
 * offers online names to the same permitted senders.
 */
package com.calvilio.modules.enderchest;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class EnderChestCommand extends BaseCommand {

    public EnderChestCommand(CalviLioPlugin plugin) {
        super(plugin, "enderchest", "calvilio.command.enderchest", "Open your expanded 6-line Ender Chest or inspect another player's", "/enderchest [player]", true, 0L, "enderchest");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;

        if (args.length > 0) {
            if (!player.hasPermission("calvilio.command.enderchest.others") && !player.hasPermission("calvilio.admin.*") && !player.hasPermission("calvilio.*")) {
                MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.no-permission"), java.util.Map.of("permission", "calvilio.command.enderchest.others"));
                SoundUtils.playError(player);
                return;
            }

            // An exact match among online players is tried first, so an online target is a Player
            // whose own permissions decide its rows. Only when no one online matches is the name
            // resolved as an offline player.
            OfflinePlayer target = org.bukkit.Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                target = org.bukkit.Bukkit.getOfflinePlayer(args[0]);
            }

            // A name that never joined still resolves to an offline player, so the played-before
            // or online check is what rejects unknown names.
            if (target == null || (!target.hasPlayedBefore() && !target.isOnline())) {
                MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Player <yellow>" + args[0] + "</yellow> has not played on this server before.", null);
                SoundUtils.playError(player);
                return;
            }

            // An offline target has no permissions to read here, so it gets the configured default
            // row count.
            int rows = plugin.getEnderChestManager().getAllowedRows(target);
            EnderChestGui gui = new EnderChestGui(plugin, player, target, rows);
            gui.open(player);
        } else {
            int rows = plugin.getEnderChestManager().getAllowedRows(player);
            EnderChestGui gui = new EnderChestGui(plugin, player, player, rows);
            gui.open(player);
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Only the first argument is completed, and the sender's own name is left out.
        if (args.length == 1 && (sender.hasPermission("calvilio.command.enderchest.others") || sender.hasPermission("calvilio.admin.*") || sender.hasPermission("calvilio.*"))) {
            java.util.List<String> names = new java.util.ArrayList<>();
            for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (!p.getName().equals(sender.getName())) {
                    names.add(p.getName());
                }
            }
            return names;
        }
        return new java.util.ArrayList<>();
    }
}
