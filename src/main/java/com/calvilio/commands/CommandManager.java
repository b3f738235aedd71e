/*
 * Connects each base command to its plugin.yml entry as both executor and tab completer, and keeps
 * a name-keyed map of those that succeeded. Names are lower-cased on store and lookup, so lookups
 * ignore case.
 */
package com.calvilio.commands;

import com.calvilio.CalviLioPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;

/**
 * Handles bulk dynamic command registration.
 */
public class CommandManager {

    private final CalviLioPlugin plugin;
    private final Map<String, BaseCommand> registeredCommands = new HashMap<>();

    public CommandManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only commands declared in plugin.yml can be bound; otherwise a warning is logged and nothing
     * is stored. Registering a second command with the same name replaces the map entry.
     */
    public void register(BaseCommand command) {
        PluginCommand pluginCommand = plugin.getCommand(command.name);
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
            registeredCommands.put(command.name.toLowerCase(), command);
        } else {
            plugin.getLogger().warning("Could not register command /" + command.name + " because it is not defined in plugin.yml!");
        }
    }

    public BaseCommand getCommand(String name) {
        // Returns null for unknown names; a null name throws, because it is lower-cased first.
        return registeredCommands.get(name.toLowerCase());
    }

    /**
     * Only empties the lookup map; executors already set on Bukkit's commands stay in place.
     */
    public void unregisterAll() {
        registeredCommands.clear();
    }

}
