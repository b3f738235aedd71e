/*
 * Relays private messages between two players. sendMessage refuses messages to oneself. It also
 * refuses targets whose settings turn messages off, unless the sender holds either of the two
 * checked permission nodes. Otherwise it records each player as the other's reply partner and
 * sends both of them a formatted line with the content escaped. replyMessage looks up the sender's
 * stored partner and passes control back to sendMessage, so a reply goes through the same checks
 * and refreshes both map entries.
 */
package com.calvilio.modules.message;

import com.calvilio.CalviLioPlugin;
import com.calvilio.modules.settings.UserSettings;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class MessageManager {

    private final CalviLioPlugin plugin;
    /**
     * Maps each player's UUID to the UUID of whoever they last exchanged a message with, in either
     * direction. If A messages B, both A→B and B→A are stored; if C then messages B, B now maps to
     * C while A still maps to B. Nothing here removes entries, which is why replyMessage checks
     * that the stored partner is online.
     */
    private final Map<UUID, UUID> lastMessaged = new ConcurrentHashMap<>();

    public MessageManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    public void sendMessage(Player sender, Player target, String messageContent) {
        if (sender.getUniqueId().equals(target.getUniqueId())) {
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>You cannot send a private message to yourself!", null);
            SoundUtils.playError(sender);
            return;
        }

        // Check if target has private messages enabled; admins bypass the setting
        UserSettings targetSettings = plugin.getSettingsManager().getSettings(target.getUniqueId());
        if (!targetSettings.isPrivateMessages() && !sender.hasPermission("calvilio.admin.*") && !sender.hasPermission("calvilio.*")) {
            Map<String, String> ph = new HashMap<>();
            ph.put("target", target.getName());
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Player <yellow><target></yellow> has private messages toggled <red><bold>OFF</bold></red> in their settings.", ph);
            SoundUtils.playError(sender);
            return;
        }

        // Record directions for 'reply' command
        lastMessaged.put(sender.getUniqueId(), target.getUniqueId());
        lastMessaged.put(target.getUniqueId(), sender.getUniqueId());

        // 1. Send directly to Sender: "YOU » target: message"
        // The content is escaped before being joined into the markup, so player-typed tags show as
        // plain text instead of formatting the line.
        MessageUtils.sendRaw(sender, "<gradient:#00FFAA:#0088FF><bold>YOU</bold></gradient> <dark_gray>»</dark_gray> <yellow>" + target.getName() + "</yellow><dark_gray>:</dark_gray> <white>" + escapeTags(messageContent), null);
        SoundUtils.playClick(sender);

        // 2. Send directly to Receiver: "sender » YOU: message"
        MessageUtils.sendRaw(target, "<yellow>" + sender.getName() + "</yellow> <dark_gray>»</dark_gray> <gradient:#00FFAA:#0088FF><bold>YOU</bold></gradient><dark_gray>:</dark_gray> <white>" + escapeTags(messageContent), null);
        SoundUtils.playTpaReceived(target);
    }

    /**
     * Backslashes are doubled before each '<' gets a backslash prefix; the reverse order would
     * double the backslashes just added. For example, "<red>hi" becomes "\<red>hi", and "a\b"
     * becomes "a\\b". Only '<' is escaped, '>' is left as typed, and null becomes the empty
     * string.
     */
    public static String escapeTags(String text) {
        if (text == null) return "";
        return text.replace("\\", "\\\\").replace("<", "\\<");
    }

    public void replyMessage(Player sender, String messageContent) {
        UUID targetUuid = lastMessaged.get(sender.getUniqueId());
        if (targetUuid == null) {
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>You have nobody to reply to right now.", null);
            SoundUtils.playError(sender);
            return;
        }

        // Bukkit.getPlayer returns null when no online player has this UUID, which covers a
        // partner who has logged off since the last exchange.
        Player target = Bukkit.getPlayer(targetUuid);
        if (target == null || !target.isOnline()) {
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>That player is no longer online.", null);
            SoundUtils.playError(sender);
            return;
        }

        // Delegating means the target's opt-out and the self-message check also apply to replies.
        sendMessage(sender, target, messageContent);
    }
}
