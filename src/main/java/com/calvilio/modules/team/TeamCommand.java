/*
 * Handles the player-only /team command by dispatching on the first argument. With no arguments it
 * opens TeamCreateGui or TeamGui, depending on whether the sender already has a team. Subcommands
 * check their argument count, resolve an online target where one is needed, then hand off to the
 * plugin's team manager. Disband and leave only open TeamConfirmGui, which performs the action
 * when clicked. tabComplete offers subcommand names for the first argument and online player names
 * for the commands that take a target player.
 */
package com.calvilio.modules.team;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.utilities.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TeamCommand extends BaseCommand {
    public TeamCommand(CalviLioPlugin plugin) {
        // Passes the command name, permission node, description, usage text and the player-only
        // flag up to BaseCommand.
        super(plugin, "team", "calvilio.command.team", "Team creation and management system",
                "/team [create|invite|join|promote|demote|kick|disband|pvp|chat|home|sethome]", true, 1L, "team");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The cast relies on the base command refusing non-player senders, as playerOnly is true.
        Player player = (Player) sender;
        // A bare /team picks a menu by membership: a null team lookup means the player has no team
        // and gets the creation menu.
        if (args.length == 0) {
            Team team = plugin.getTeamManager().getPlayerTeam(player.getUniqueId());
            if (team == null) {
                TeamCreateGui createGui = new TeamCreateGui(plugin);
                createGui.open(player);
            } else {
                TeamGui teamGui = new TeamGui(plugin, player, team);
                teamGui.open(player);
            }
            return;
        }

        // The subcommand is lowercased, so "/team CREATE x" works. Only args[1] is read after it,
        // so "/team create Red Dragons" creates a team named "Red".
        switch (args[0].toLowerCase()) {
            case "create":
                if (args.length < 2) {
                    MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Usage: <white>/team create <name></white>", null);
                    return;
                }
                plugin.getTeamManager().createTeam(player, args[1]);
                break;
            case "invite":
                if (args.length < 2) {
                    MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Usage: <white>/team invite <player></white>", null);
                    return;
                }
                // The target must be an online player matching the typed name as a whole, so a
                // partial name such as "Ste" for "Steve" is rejected with the configured
                // player-not-found message.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null || !target.isOnline()) {
                    MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.player-not-found"), Map.of("player", args[1]));
                    return;
                }
                // This branch only checks that the target is online; any team or rank rules are
                // applied by the manager call.
                plugin.getTeamManager().invitePlayer(player, target);
                break;
            case "join":
                if (args.length < 2) {
                    MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Usage: <white>/team join <teamName></white>", null);
                    return;
                }
                plugin.getTeamManager().joinTeam(player, args[1]);
                break;
            case "promote":
                if (args.length < 2) {
                    MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Usage: <white>/team promote <player></white>", null);
                    return;
                }
                // Promote, demote and kick repeat invite's lookup, so an offline target is
                // rejected here before the manager is reached.
                Player promTarget = Bukkit.getPlayerExact(args[1]);
                if (promTarget == null || !promTarget.isOnline()) {
                    MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.player-not-found"), Map.of("player", args[1]));
                    return;
                }
                plugin.getTeamManager().promotePlayer(player, promTarget);
                break;
            case "demote":
                if (args.length < 2) {
                    MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Usage: <white>/team demote <player></white>", null);
                    return;
                }
                Player demTarget = Bukkit.getPlayerExact(args[1]);
                if (demTarget == null || !demTarget.isOnline()) {
                    MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.player-not-found"), Map.of("player", args[1]));
                    return;
                }
                plugin.getTeamManager().demotePlayer(player, demTarget);
                break;
            case "kick":
                if (args.length < 2) {
                    MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Usage: <white>/team kick <player></white>", null);
                    return;
                }
                Player kickTarget = Bukkit.getPlayerExact(args[1]);
                if (kickTarget == null || !kickTarget.isOnline()) {
                    MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.player-not-found"), Map.of("player", args[1]));
                    return;
                }
                plugin.getTeamManager().kickPlayer(player, kickTarget);
                break;
            case "disband":
                // Disband always opens the confirmation in leader mode, so confirming calls
                // disbandTeam whatever the sender's rank.
                Team teamDisband = plugin.getTeamManager().getPlayerTeam(player.getUniqueId());
                if (teamDisband != null) {
                    TeamConfirmGui confGui = new TeamConfirmGui(plugin, true);
                    confGui.open(player);
                } else {
                    MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.not-in-team"), null);
                }
                break;
            case "leave":
                Team teamLeave = plugin.getTeamManager().getPlayerTeam(player.getUniqueId());
                if (teamLeave != null) {
                    // A leader who asks to leave gets the disband confirmation, while any other
                    // member gets the leave confirmation.
                    boolean isLeader = teamLeave.getLeaderUuid().equals(player.getUniqueId());
                    TeamConfirmGui confGui = new TeamConfirmGui(plugin, isLeader);
                    confGui.open(player);
                } else {
                    MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.not-in-team"), null);
                }
                break;
            case "pvp":
            // "ff" and "c" are extra aliases for pvp and chat, but tabComplete suggests only the
            // main names.
            case "ff":
                plugin.getTeamManager().toggleFriendlyFire(player);
                break;
            case "chat":
            case "c":
                plugin.getTeamManager().toggleTeamChat(player);
                break;
            case "home":
                plugin.getTeamManager().teleportHome(player);
                break;
            case "sethome":
                plugin.getTeamManager().setHome(player);
                break;
            default:
                // Any unrecognised subcommand falls through to the help list drawn by the base
                // class.
                sendHelpMenu(sender, "ᴛᴇᴀᴍ SʏSᴛᴇᴍ ʜᴇʟᴘ", Arrays.asList(
                        "<yellow>/team</yellow> <gray>- Open Team menu / Create prompt",
                        "<yellow>/team create <name></yellow> <gray>- Create a new team",
                        "<yellow>/team invite <player></yellow> <gray>- Invite a player",
                        "<yellow>/team promote/demote/kick <player></yellow>",
                        "<yellow>/team pvp</yellow> <gray>- Toggle Friendly Fire",
                        "<yellow>/team chat</yellow> <gray>- Toggle Team Chat mode",
                        "<yellow>/team home / sethome</yellow> <gray>- Team Waypoints"
                ));
                break;
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // The full subcommand list is returned here without filtering by what the player has
        // typed.
        if (args.length <= 1) {
            List<String> sub = new ArrayList<>();
            sub.add("create");
            sub.add("invite");
            sub.add("join");
            sub.add("promote");
            sub.add("demote");
            sub.add("kick");
            sub.add("disband");
            sub.add("leave");
            sub.add("pvp");
            sub.add("chat");
            sub.add("home");
            sub.add("sethome");
            return sub;
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("invite") || args[0].equalsIgnoreCase("promote")
                || args[0].equalsIgnoreCase("demote") || args[0].equalsIgnoreCase("kick"))) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The sender is left out by comparing names, so nobody is offered their own name
                // as a target.
                if (!p.getName().equals(sender.getName())) {
                    names.add(p.getName());
                }
            }
            return names;
        }
        return new ArrayList<>();
    }
}
