package com.calvilio.utilities;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.command.CommandSender;

/**
 * Turns MiniMessage texts with {@code <key>} placeholders into components and sends them. Holds no
 * state beyond the thread-safe MiniMessage instance, so any thread may call it.
 */
public final class MessageUtils {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * Keys are letters, digits, _ and -. Closing tags never match because "/" is left out, but a
     * map key named like an opening tag such as "bold" would replace that tag.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("<([A-Za-z0-9_-]+)>");

    private MessageUtils() {}

    /**
     * Sends prefix + message. A null message (a key missing from messages.yml) sends nothing.
     */
    public static void send(CommandSender sender, String prefix, String message, Map<String, String> placeholders) {
        if (message == null) return;
        // A null prefix counts as no prefix.
        sender.sendMessage(parse((prefix != null ? prefix : "") + message, placeholders));
    }

    /**
     * Like send, without the prefix.
     */
    public static void sendRaw(CommandSender sender, String message, Map<String, String> placeholders) {
        if (message == null) return;
        sender.sendMessage(parse(message, placeholders));
    }

    public static Component parse(String text) {
        return parse(text, null);
    }

    /**
     * Placeholders are replaced before parsing, so their values are markup too (a role name may
     * carry its colour); callers escape values that come from players.
     */
    public static Component parse(String text, Map<String, String> placeholders) {
        // Null text gives an empty component instead of throwing, while send and sendRaw send
        // nothing at all for null.
        if (text == null) return Component.empty();
        return MINI_MESSAGE.deserialize(applyPlaceholders(text, placeholders));
    }

    /**
     * One pass over the text: an inserted value is never scanned again, so a value that itself
     * contains "<key>" (escaped chat text, say) stays as it is. Tags that are not keys of the map
     * are left for MiniMessage.
     */
    static String applyPlaceholders(String text, Map<String, String> placeholders) {
        if (placeholders == null || placeholders.isEmpty()) return text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            // Example: "<amount> <red>coins" with {amount=5} becomes "5 <red>coins". The unknown
            // key red is written back exactly as matched.
            String value = placeholders.get(matcher.group(1));
            // quoteReplacement keeps "$" and "\" in values literal; appendReplacement would
            // otherwise read them as group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
