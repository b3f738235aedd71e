/*
 * Flips a player's stored master TPA toggle, the setting sendRequest checks before allowing any
 * incoming request, then saves it and reports the new state.
 */
package com.calvilio.modules.tpa;

import com.calvilio.CalviLioPlugin;
import com.calvilio.commands.BaseCommand;
import com.calvilio.modules.settings.UserSettings;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaToggleCommand extends BaseCommand {

    public TpaToggleCommand(CalviLioPlugin plugin) {
        super(
                plugin, "tpatoggle", "calvilio.command.tpatoggle",
                "Toggle incoming teleport requests on or off", "/tpatoggle", true, 0L, "settings"
        );
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The sender is cast straight to Player with no instanceof check in this method.
        Player player = (Player) sender;
        UserSettings settings = plugin.getSettingsManager().getSettings(player.getUniqueId());
        
        // Only the master toggle flips; the per-direction incoming settings that sendRequest also
        // requires stay as they were.
        settings.setTpaToggle(!settings.isTpaToggle());
        // The save starts right after the change, and the message reads the flipped value from the
        // same settings object.
        plugin.getDatabaseManager().getUserDao().saveUserSettingsAsync(settings);

        String statusStr = settings.isTpaToggle() ? "<green><bold>ON</bold></green>" : "<red><bold>OFF</bold></red>";
        MessageUtils.send(player, plugin.getPrefix(), "<gray>Incoming TPA requests are now toggled " + statusStr + "<gray>.", null);
        SoundUtils.playClick(player);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // The command takes no arguments, so it never offers suggestions.
        return new ArrayList<>();
    }
}
