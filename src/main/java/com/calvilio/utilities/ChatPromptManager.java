/*
 * Captures a player's next chat message as input for a pending action: creating a team or a home,
 * inviting a player, or searching the auction house. The static prompt and cancelPrompt methods
 * record or drop one pending prompt per player UUID in a shared map. The chat listener consumes
 * that entry on the next message, cancels the chat, and hands the trimmed text to the matching
 * manager or GUI on the player's entity scheduler.
 */
package com.calvilio.utilities;

import com.calvilio.CalviLioPlugin;
import com.calvilio.modules.auction.AuctionGui;
import com.calvilio.modules.home.HomeGui;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatPromptManager implements Listener {

    private final CalviLioPlugin plugin;
    /**
     * Static, so every instance and the static methods share it; it is a concurrent map because
     * chat events arrive on async threads. A second prompt for the same player replaces the first.
     */
    private static final Map<UUID, PromptData> activePrompts = new ConcurrentHashMap<>();

    public enum PromptType {
        TEAM_CREATE,
        TEAM_INVITE,
        HOME_CREATE,
        AUCTION_SEARCH
    }

    public static class PromptData {
        private final PromptType type;
        /**
         * Absolute deadline in epoch milliseconds. A prompt made at 1000 with a 30000 timeout
         * expires at 31000, and a message at exactly 31000 is still accepted because isExpired
         * uses a strict comparison.
         */
        private final long expiry;

        public PromptData(PromptType type, long timeoutMillis) {
            this.type = type;
            this.expiry = System.currentTimeMillis() + timeoutMillis;
        }

        public PromptType getType() { return type; }
        public boolean isExpired() { return System.currentTimeMillis() > expiry; }
    }

    public ChatPromptManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    public static void prompt(Player player, PromptType type) {
        activePrompts.put(player.getUniqueId(), new PromptData(type, 30000L)); // 30 seconds timeout
    }

    public static void cancelPrompt(Player player) {
        activePrompts.remove(player.getUniqueId());
    }

    /**
     * LOWEST priority runs this before other chat listeners, so the cancelled message is never
     * broadcast. Chats that are already cancelled are skipped and leave the prompt pending.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        PromptData data = activePrompts.get(uuid);
        if (data == null) return;

        // Intercept chat completely
        event.setCancelled(true);
        // The prompt is removed before the expiry check, so any message ends it, even a late one.
        // An expired prompt otherwise stays in the map until the player chats again.
        activePrompts.remove(uuid);

        if (data.isExpired()) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Your chat prompt has timed out.", null);
            SoundUtils.playError(player);
            return;
        }

        // Formatting is dropped and whitespace trimmed; a blank message yields an empty string
        // that is still passed to the action.
        String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();

        // Cancel prompt instruction
        if (input.equalsIgnoreCase("cancel")) {
            MessageUtils.send(player, plugin.getPrefix(), "<yellow>⚠ <gray>Action cancelled.", null);
            SoundUtils.playClick(player);
            return;
        }

        // Execute original action type
        switch (data.getType()) {
            // Each action is moved onto the player's own scheduler because this handler runs on an
            // async chat thread.
            case TEAM_CREATE -> {
                SchedulerUtils.runEntitySync(player, () -> {
                    plugin.getTeamManager().createTeam(player, input);
                });
            }
            case TEAM_INVITE -> {
                SchedulerUtils.runEntitySync(player, () -> {
                    Player target = Bukkit.getPlayerExact(input);
                    if (target != null && target.isOnline()) {
                        plugin.getTeamManager().invitePlayer(player, target);
                    } else {
                        MessageUtils.send(player, plugin.getPrefix(),
                                plugin.getConfigManager().getMessages().getString("general.player-not-found"), Map.of("player", input));
                        SoundUtils.playError(player);
                    }
                });
            }
            case HOME_CREATE -> {
                SchedulerUtils.runEntitySync(player, () -> {
                    plugin.getHomeManager().setHome(player, input);
                    // Re-open HomeGui
                    HomeGui gui = new HomeGui(plugin, player);
                    gui.open(player);
                });
            }
            case AUCTION_SEARCH -> {
                SchedulerUtils.runEntitySync(player, () -> {
                    AuctionGui gui = new AuctionGui(plugin, player);
                    gui.setSearchQuery(input);
                    gui.open(player);
                    // escapeTags makes tags typed by the player appear as literal text instead of
                    // formatting the confirmation.
                    MessageUtils.send(player, plugin.getPrefix(),
                            "<gradient:#00FFAA:#0088FF>🔍</gradient> <gray>Filtering Auction House by: <yellow><bold>" + MiniMessage.miniMessage().escapeTags(input) + "</bold></yellow>", null);
                    SoundUtils.playSuccess(player);
                });
            }
        }
    }
}
