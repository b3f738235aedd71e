/*
 * Serves both /tpa and /tpahere from one class. The constructor flag picks the name, permission,
 * description and usage, and is then passed unchanged to sendRequest. Execution only checks that a
 * target name was given and that the player is online. Creating, storing and announcing the
 * request is left to the manager.
 */
package com.calvilio.modules.tpa;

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

public class TpaCommand extends BaseCommand {

    /**
     * True for the /tpahere variant; it is fixed per instance, so each variant is a separate
     * object.
     */
    private final boolean isTpaHere;

    /**
     * The other commands in these files pass 0 in this position, but here the value is read from
     * general.tpa-cooldown-seconds (default 5) once, at construction.
     */
    public TpaCommand(CalviLioPlugin plugin, boolean isTpaHere) {
        super(plugin, 
              isTpaHere ? "tpahere" : "tpa", 
              isTpaHere ? "calvilio.command.tpahere" : "calvilio.command.tpa", 
              isTpaHere ? "Request a player to teleport to your location" : "Request to teleport to a player", 
              isTpaHere ? "/tpahere <player>" : "/tpa <player>", 
              true, 
              plugin.getConfigManager().getMainConfig().getInt("general.tpa-cooldown-seconds", 5),
              "tpa");
        this.isTpaHere = isTpaHere;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;

        // Here the invalid-syntax text is fetched with no fallback string, unlike the teleport
        // commands, which pass a default to getString.
        if (args.length < 1) {
            Map<String, String> ph = new HashMap<>();
            ph.put("usage", usage);
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.invalid-syntax"), ph);
            return;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null || !target.isOnline()) {
            Map<String, String> ph = new HashMap<>();
            ph.put("player", args[0]);
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.player-not-found"), ph);
            return;
        }

        // execute doesn't compare the target with the sender, so a player who names themselves
        // also reaches sendRequest.
        plugin.getTpaManager().sendRequest(player, target, isTpaHere);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Suggests the other online players for the first argument, including before anything has
        // been typed.
        if (args.length <= 1) {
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
