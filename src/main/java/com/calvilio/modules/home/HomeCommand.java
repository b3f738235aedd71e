package com.calvilio.modules.home;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A bare /home (or its alias /homes) opens the home menu; /home NAME teleports straight to that
 * home.
 */
public class HomeCommand extends BaseCommand {

    public HomeCommand(CalviLioPlugin plugin) {
        super(plugin, "home", "calvilio.command.home", "Teleport to one of your homes or open the homes menu", "/home [name]", true, 0L, "homes");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;

        if (args.length == 0) {
            // A new menu on every call, drawn from the player's current homes.
            HomeGui gui = new HomeGui(plugin, player);
            gui.open(player);
            return;
        }

        // startTeleport handles unknown names, the countdown and the movement check itself.
        plugin.getHomeManager().startTeleport(player, args[0]);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Completion also reaches console, which has no homes.
        if (args.length == 1 && sender instanceof Player player) {
            return new ArrayList<>(plugin.getHomeManager().getHomes(player.getUniqueId()).keySet());
        }
        return new ArrayList<>();
    }
}
