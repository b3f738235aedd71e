/*
 * Pulls a named online player to the sender's current location. A missing argument or an unknown
 * name ends with a config-driven message before anything moves. The teleport is asynchronous, and
 * only a successful result triggers the effects and the two messages, one to each player.
 */
package com.calvilio.modules.teleport;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.ParticleUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpHereCommand extends BaseCommand {

    public TpHereCommand(CalviLioPlugin plugin) {
        super(plugin, "tphere", "calvilio.command.tphere", "Teleport a player directly to you", "/tphere <player>", true, 0, "teleport");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;

        // With no argument, the invalid-syntax message is sent with this command's usage as its
        // placeholder; arguments after the first are ignored.
        if (args.length < 1) {
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.invalid-syntax", "<red>Usage: /tphere <player>"), Map.of("usage", usage));
            return;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null || !target.isOnline()) {
            Map<String, String> ph = new HashMap<>();
            ph.put("player", args[0]);
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.player-not-found"), ph);
            return;
        }

        // The destination is the sender's location when the command runs, not where they stand
        // when the teleport finishes.
        target.teleportAsync(player.getLocation()).thenAccept(success -> {
            if (success) {
                // Particles appear only around the moved player, while the sound plays for both,
                // so each of them hears the confirmation.
                ParticleUtils.spawnTeleportComplete(target);
                SoundUtils.playTeleportComplete(player);
                SoundUtils.playTeleportComplete(target);
                
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("target", target.getName());
                // The sender's text can come from admin-teleport.tphere-success in the messages
                // config, but the target's notice is always the fixed inline text.
                MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("admin-teleport.tphere-success", "<gradient:#00FFAA:#0088FF>✔</gradient> Teleported <yellow><target></yellow> to your location."), placeholders);
                MessageUtils.send(target, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✦</gradient> <gray>You were teleported to <yellow>" + player.getName() + "</yellow>.", null);
            }
        });
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Suggests every online name except the sender's own, compared by exact name; other
        // positions get an empty list.
        if (args.length == 1) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!p.getName().equals(sender.getName())) {
                    names.add(p.getName());
                }
            }
            return names;
        }
        return new ArrayList<>();
    }
}
