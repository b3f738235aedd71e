// Stand-in for Paper's org.bukkit.command.PluginCommand: a command plugin.yml declares, run by its executor.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }

    /** Runs the executor, as Bukkit does; false when the plug-in has none (disabled or never set). */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException for a disabled plug-in instead.
        if (executor == null || !owner.isEnabled()) return false;
        return executor.onCommand(sender, this, label, args);
    }
}
