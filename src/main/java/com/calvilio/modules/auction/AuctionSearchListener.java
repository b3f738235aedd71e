/*
 * Turns a player's next chat message into an Auction House search. promptSearch records a
 * 30-second deadline per player in a static map shared by every listener instance. onAsyncChat
 * consumes that entry on the next message, cancels the broadcast, and then either reports a
 * timeout, reopens the plain GUI on "cancel", or opens a GUI filtered by the message text. GUI
 * work is sent to the player's scheduler because the chat event arrives off the main thread.
 */
package com.calvilio.modules.auction;

import com.calvilio.CalviLioPlugin;
import com.calvilio.modules.message.MessageManager;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SchedulerUtils;
import com.calvilio.utilities.SoundUtils;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class AuctionSearchListener implements Listener {

    private final CalviLioPlugin plugin;

    // Track active search prompts: Player UUID -> Expiry Timestamp (System.currentTimeMillis() + 30_000)
    private static final Map<UUID, Long> pendingSearches = new ConcurrentHashMap<>();

    public AuctionSearchListener(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers a player in the search tracking map so their next chat message is used as the search query.
     */
    public static void promptSearch(Player player) {
        // Calling again replaces the earlier deadline, so the 30 seconds start over.
        pendingSearches.put(player.getUniqueId(), System.currentTimeMillis() + 30000L);
    }

    /**
     * LOWEST priority runs this handler before those at higher priorities, so the message is
     * cancelled early. Chat that was already cancelled is ignored and leaves the prompt waiting.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        Long expiry = pendingSearches.get(uuid);
        if (expiry == null) return;

        // Cancel public message broadcast immediately
        event.setCancelled(true);
        // The entry is removed even when the prompt has timed out, so the first chat message that
        // reaches here ends the prompt.
        pendingSearches.remove(uuid);

        // Check timeout
        if (System.currentTimeMillis() > expiry) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Search prompt timed out.", null);
            SoundUtils.playError(player);
            return;
        }

        // Formatting is stripped to plain text and the result is trimmed, so "  Cancel " matches
        // the check below.
        String query = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        if (query.equalsIgnoreCase("cancel")) {
            MessageUtils.send(player, plugin.getPrefix(), "<yellow>⚠ <gray>Search prompt cancelled.", null);
            SoundUtils.playClick(player);
            // Re-open normal GUI
            SchedulerUtils.runEntitySync(player, () -> {
                AuctionGui gui = new AuctionGui(plugin, player);
                gui.open(player);
            });
            return;
        }

        SchedulerUtils.runEntitySync(player, () -> {
            AuctionGui gui = new AuctionGui(plugin, player);
            gui.setSearchQuery(query);
            gui.open(player);
            // The query is escaped only for this echoed message; the GUI filters on the raw text.
            MessageUtils.send(player, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>🔍</gradient> <gray>Filtering Auction House by: <yellow><bold>" + MessageManager.escapeTags(query) + "</bold></yellow>", null);
            SoundUtils.playSuccess(player);
        });
    }
}
