/*
 * Shared gatekeeper for plugin commands: Bukkit calls onCommand and onTabComplete. These run guard
 * checks and only then pass to the execute and tabComplete each command implements. Commands run
 * in the order module enabled, player-only, permission, then cooldown; any failed guard sends a
 * configurable message and stops. Execution errors are caught and reported, so a subclass cannot
 * crash command handling. Tab results are filtered here by the last argument's prefix.
 */
package com.calvilio.commands;

import com.calvilio.CalviLioPlugin;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for all CalviLio commands.
 * Includes built-in permission checks, cooldown verification, and module status enforcement.
 */
public abstract class BaseCommand implements CommandExecutor, TabCompleter {

    protected final CalviLioPlugin plugin;
    protected final String name;
    protected final String permission;
    protected final String description;
    protected final String usage;
    protected final boolean playerOnly;
    /**
     * Zero or less turns the cooldown guard off for this command.
     */
    protected final long cooldownSeconds;
    /**
     * Null or empty means the command belongs to no module and is never blocked as disabled.
     */
    protected final String moduleKey;

    public BaseCommand(CalviLioPlugin plugin, String name, String permission, String description,
                       String usage, boolean playerOnly, long cooldownSeconds, String moduleKey) {
        this.plugin = plugin;
        this.name = name;
        this.permission = permission;
        this.description = description;
        this.usage = usage;
        this.playerOnly = playerOnly;
        this.cooldownSeconds = cooldownSeconds;
        this.moduleKey = moduleKey;
    }

    public BaseCommand(CalviLioPlugin plugin, String name, String permission, String description,
                       String usage, boolean playerOnly, long cooldownSeconds) {
        // Passes a null module key, so commands built this way skip the module check.
        this(plugin, name, permission, description, usage, playerOnly, cooldownSeconds, null);
    }

    /**
     * Executes the command logic after verification passes.
     */
    public abstract void execute(CommandSender sender, String[] args);

    /**
     * Tab completion logic.
     */
    public abstract List<String> tabComplete(CommandSender sender, String[] args);

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text, even after a failed
     * guard or an exception.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // 1. Module Check
        if (moduleKey != null && !moduleKey.isEmpty() && !plugin.getConfigManager().isModuleEnabled(moduleKey)) {
            // The key is shown upper-cased as the feature name and as-is in the file name, so key
            // tpa names tpa.yml. This check runs before the permission check, so even senders
            // without permission learn a feature is disabled.
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>The <yellow><bold>" + moduleKey.toUpperCase() + "</bold></yellow> feature is currently <red><bold>DISABLED</bold></red> in <white>" + moduleKey + ".yml</white>!", null);
            if (sender instanceof Player) SoundUtils.playError((Player) sender);
            return true;
        }

        // 2. Check player-only execution
        if (playerOnly && !(sender instanceof Player)) {
            // Unlike the other guards, this one plays no error sound, since the sender here is
            // never a player.
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.player-only", "<red>This command can only be executed by a player."), null);
            return true;
        }

        // 3. Permission Validation
        if (permission != null && !permission.isEmpty() && !sender.hasPermission(permission) && !sender.hasPermission("calvilio.*")) {
            // Reached only when the sender has neither the command's node nor the calvilio.*
            // wildcard.
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("permission", permission);
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.no-permission", "<red>You lack the required permission: <white><permission></white>"), placeholders);
            if (sender instanceof Player) SoundUtils.playError((Player) sender);
            return true;
        }

        // 4. Cooldown Check
        if (sender instanceof Player && cooldownSeconds > 0 && !sender.hasPermission("calvilio.bypass.cooldown") && !sender.hasPermission("calvilio.*")) {
            // Cooldowns are keyed by command name plus player UUID. Console,
            // calvilio.bypass.cooldown and calvilio.* are never limited, and cooldownSeconds 0
            // disables the check.
            Player player = (Player) sender;
            if (plugin.getCooldownManager().isOnCooldown(name, player.getUniqueId())) {
                long rem = plugin.getCooldownManager().getRemainingSeconds(name, player.getUniqueId());
                Map<String, String> placeholders = new HashMap<>();
                // The remaining seconds from the cooldown manager are shown with an s suffix, such
                // as 12s.
                placeholders.put("time", rem + "s");
                MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("general.cooldown-active", "<red>Please wait <yellow><time></yellow> before using this command again."), placeholders);
                SoundUtils.playError(player);
                return true;
            }
            // The cooldown starts before execute runs, so it is used up even if the command then
            // fails or throws.
            plugin.getCooldownManager().setCooldown(name, player.getUniqueId(), cooldownSeconds);
        }

        // 5. Run Execution Logic
        try {
            execute(sender, args);
        } catch (Exception e) {
            // Only a generic message goes to the sender; the exception text and stack trace go to
            // the server log.
            sender.sendMessage(MessageUtils.parse(plugin.getPrefix() + "<red>An error occurred while executing this command. Check console."));
            plugin.getLogger().severe("Error executing command /" + label + ": " + e.getMessage());
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Applies the same module and permission guards as onCommand, so hidden commands suggest
     * nothing; player-only and cooldown are not checked here.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (moduleKey != null && !moduleKey.isEmpty() && !plugin.getConfigManager().isModuleEnabled(moduleKey)) {
            return new ArrayList<>();
        }

        if (permission != null && !permission.isEmpty() && !sender.hasPermission(permission) && !sender.hasPermission("calvilio.*")) {
            return new ArrayList<>();
        }

        try {
            List<String> results = tabComplete(sender, args);
            // A subclass may return null; it is treated as no suggestions.
            if (results == null) {
                return new ArrayList<>();
            }
            // Filter by prefix match
            List<String> filtered = new ArrayList<>();
            // Matching is case-insensitive on the word being typed; with no arguments the prefix
            // is empty and every suggestion passes, while typing re keeps reload but drops stats.
            String currentArg = args.length > 0 ? args[args.length - 1].toLowerCase() : "";
            for (String s : results) {
                // Null entries are skipped rather than failing the whole list.
                if (s != null && s.toLowerCase().startsWith(currentArg)) {
                    filtered.add(s);
                }
            }
            return filtered;
        } catch (Exception e) {
            // Any exception from a subclass yields an empty list instead of an error for the
            // player.
            return new ArrayList<>();
        }
    }

    /**
     * Helper to send standardized custom help format messages.
     */
    public void sendHelpMenu(CommandSender sender, String title, List<String> lines) {
        // Prints a divider, a gradient title, each line indented by one space, then a closing
        // divider, all without the plugin prefix.
        MessageUtils.sendRaw(sender, "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>", null);
        MessageUtils.sendRaw(sender, "<gradient:#00FFAA:#0088FF><bold>" + title + "</bold></gradient>", null);
        for (String line : lines) {
            MessageUtils.sendRaw(sender, " " + line, null);
        }
        MessageUtils.sendRaw(sender, "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>", null);
    }

}
