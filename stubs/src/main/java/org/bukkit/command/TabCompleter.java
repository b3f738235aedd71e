// Stand-in for Paper's org.bukkit.command.TabCompleter: suggests a command's arguments.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
