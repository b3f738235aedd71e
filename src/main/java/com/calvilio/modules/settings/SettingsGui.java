/*
 * Shows one player's preference toggles in a chest menu and lets clicks flip them. The constructor
 * reads the title and row count from config and captures the player's settings object once.
 * initialize draws the border, a header summary, the toggle buttons and a reset button, then fills
 * the leftover slots. Each toggle click flips a field on that shared object. notifyAndRefresh then
 * plays a sound, messages the player, queues an asynchronous save and calls initialize again, so
 * every item, including the header summary, is redrawn from the new values.
 */
package com.calvilio.modules.settings;

import com.calvilio.CalviLioPlugin;
import com.calvilio.gui.BaseGui;
import com.calvilio.utilities.ItemBuilder;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * High-end player preference settings GUI.
 */
public class SettingsGui extends BaseGui {

    private final com.calvilio.CalviLioPlugin plugin;
    private final Player player;
    /**
     * Captured once at construction and changed in place by every button. If the manager has no
     * cached entry it returns a new default object that it does not keep, so edits made here stay
     * out of its cache.
     */
    private final UserSettings settings;

    public SettingsGui(com.calvilio.CalviLioPlugin plugin, Player player) {
        // Title and row count come from the settings config, with the fallbacks shown. Four rows
        // give 36 slots, and the fixed slot numbers below, up to 31, fit within that.
        super(plugin.getConfigManager().getSettings().getString("gui.title", "<gradient:#00FFAA:#0088FF><bold>ᴘʟᴀʏᴇʀ sᴇᴛᴛɪɴɢs</bold></gradient>"),
                plugin.getConfigManager().getSettings().getInt("gui.rows", 4));
        this.plugin = plugin;
        this.player = player;
        this.settings = plugin.getSettingsManager().getSettings(player.getUniqueId());
    }

    /**
     * Lays out the whole menu from the current settings values. It runs again after each change,
     * so each call redraws every slot and registers every click handler again. The border is drawn
     * first and empty slots are filled last, so panes only land where no button was set.
     * Material.valueOf throws IllegalArgumentException if the configured border material is not an
     * enum constant name.
     */
    @Override
    public void initialize(Player player) {
        // Fill border with the configured glass panes
        drawBorder(Material.valueOf(plugin.getConfigManager().getSettings().getString("gui.border-material", "BLACK_STAINED_GLASS_PANE")));

        // 1. Player Profile header
        setItem(4, ItemBuilder.of(Material.PLAYER_HEAD)
                .skullOwner(player)
                .name("<gradient:#00FFAA:#0088FF><bold>" + player.getName() + "'s Preferences</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>Settings Overview</dark_gray>",
                        "",
                        "<gray>TPA (/tpa) Incoming: " + formatState(settings.isTpaIncoming() && settings.isTpaToggle()),
                        "<gray>TPA Here (/tpahere) Incoming: " + formatState(settings.isTpahereIncoming() && settings.isTpaToggle()),
                        "<gray>Fast Crystal: " + formatState(settings.isFastCrystal()),
                        "<gray>Sound Effects: " + formatState(settings.isSounds()),
                        "<gray>Particle Effects: " + formatState(settings.isParticles()),
                        "<gray>Chat Formatting: " + formatState(settings.isChatEffects()),
                        "<gray>Private Messages: " + formatState(settings.isPrivateMessages()),
                        "<gray>Scoreboard HUD: " + formatState(settings.isScoreboard()),
                        "<gray>Auto Accept TPA: " + formatState(settings.isAutoAccept()),
                        "",
                        "<green>Click any option below to toggle instantly."
                ))
                .glow(true)
                .build());

        // 2. Setting Toggles
        // TPA Incoming Slot
        setItem(10, createToggleButton("TPA Incoming (/tpa)", settings.isTpaIncoming() && settings.isTpaToggle(), 
                "Allow players to send /tpa requests to you.", Material.ENDER_PEARL), event -> {
            // The TPA rows show ON only when the global tpa toggle is also on, and a click flips
            // that shown state. Turning this on forces that toggle on so the shown state matches.
            // Turning it off leaves the global toggle alone.
            settings.setTpaIncoming(!(settings.isTpaIncoming() && settings.isTpaToggle()));
            // Example: incoming is true but the global toggle is false, so the row shows OFF. The
            // click sets incoming to !(true && false) = true, then this line turns the toggle on,
            // so after the redraw the row shows ON.
            if (settings.isTpaIncoming()) settings.setTpaToggle(true); // Auto-enable global toggle
            notifyAndRefresh("TPA Incoming (/tpa)", settings.isTpaIncoming());
        });

        // TPAHere Incoming Slot
        setItem(11, createToggleButton("TPA Here Incoming (/tpahere)", settings.isTpahereIncoming() && settings.isTpaToggle(), 
                "Allow players to send /tpahere requests to you.", Material.ENDER_EYE), event -> {
            // This uses the same shown-state flip as the /tpa row, and both rows read the one
            // global tpa toggle.
            settings.setTpahereIncoming(!(settings.isTpahereIncoming() && settings.isTpaToggle()));
            // Forcing the shared toggle on can also flip the /tpa row to ON. With tpaIncoming
            // already true and the toggle false, turning this row on makes both rows show ON after
            // the redraw.
            if (settings.isTpahereIncoming()) settings.setTpaToggle(true);
            notifyAndRefresh("TPA Here Incoming (/tpahere)", settings.isTpahereIncoming());
        });

        // Fast Crystal Slot
        setItem(12, createToggleButton("Fast Crystal PvP", settings.isFastCrystal(), 
                "Toggle instant crystal placement & attack in PvP.", Material.END_CRYSTAL), event -> {
            // Check permission before allowing toggle
            if (!player.hasPermission("calvilio.fastcrystal.use") && !player.hasPermission("calvilio.*")) {
                // Either permission is enough. With neither, the player gets an error message and
                // sound, and nothing is changed, saved or redrawn.
                com.calvilio.utilities.MessageUtils.send(player, plugin.getPrefix(), 
                    "<red>✖ <gray>You do not have permission (<white>calvilio.fastcrystal.use</white>) to toggle Fast Crystal!", null);
                com.calvilio.utilities.SoundUtils.playError(player);
                return;
            }
            settings.setFastCrystal(!settings.isFastCrystal());
            notifyAndRefresh("Fast Crystal PvP", settings.isFastCrystal());
        });

        // Sounds Slot
        setItem(13, createToggleButton("Sound Effects", settings.isSounds(), 
                "Toggle plugin sound cues and audio effects.", Material.NOTE_BLOCK), event -> {
            // This handler and the ones below follow one pattern: invert the field, then pass the
            // new value to notifyAndRefresh for the sound, message, save and redraw.
            settings.setSounds(!settings.isSounds());
            notifyAndRefresh("Sound Effects", settings.isSounds());
        });

        // Particles Slot
        setItem(14, createToggleButton("Particle Effects", settings.isParticles(), 
                "Toggle visual particle trails and cues.", Material.BLAZE_POWDER), event -> {
            settings.setParticles(!settings.isParticles());
            notifyAndRefresh("Particle Effects", settings.isParticles());
        });

        // Chat Effects Slot
        setItem(15, createToggleButton("Chat Formatting", settings.isChatEffects(), 
                "Toggle high-end gradient chat formatting.", Material.WRITABLE_BOOK), event -> {
            settings.setChatEffects(!settings.isChatEffects());
            notifyAndRefresh("Chat Formatting", settings.isChatEffects());
        });

        // Private Messages Slot
        setItem(16, createToggleButton("Private Messages", settings.isPrivateMessages(), 
                "Toggle receiving direct whispers / messages.", Material.PAPER), event -> {
            settings.setPrivateMessages(!settings.isPrivateMessages());
            notifyAndRefresh("Private Messages", settings.isPrivateMessages());
        });

        // Scoreboard Slot
        setItem(19, createToggleButton("Scoreboard HUD", settings.isScoreboard(), 
                "Toggle side scoreboard display.", Material.ITEM_FRAME), event -> {
            settings.setScoreboard(!settings.isScoreboard());
            notifyAndRefresh("Scoreboard HUD", settings.isScoreboard());
        });

        // Auto Accept TPA Slot
        setItem(20, createToggleButton("Auto Accept TPA", settings.isAutoAccept(), 
                "Automatically accept teleport requests from friends/team.", Material.GOLDEN_APPLE), event -> {
            settings.setAutoAccept(!settings.isAutoAccept());
            notifyAndRefresh("Auto Accept TPA", settings.isAutoAccept());
        });

        // 3. Reset to Defaults item
        setItem(31, ItemBuilder.of(Material.REDSTONE_TORCH)
                .name("<gradient:#FF4500:#FF0000><bold>RESET TO DEFAULTS</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>Factory Reset</dark_gray>",
                        "",
                        "<gray>Click to restore all your preferences",
                        "<gray>back to server default configuration.",
                        "",
                        "<red>▶ Click to Reset All Settings"
                ))
                .build(), event -> {
            // Reset to plugin config defaults
            settings.setTpaToggle(plugin.getConfigManager().getSettings().getBoolean("defaults.tpa-toggle", true));
            // Both TPA incoming flags reset to true with no config key, so after a reset the TPA
            // rows show whatever defaults.tpa-toggle holds.
            settings.setTpaIncoming(true);
            settings.setTpahereIncoming(true);
            // Each remaining field reads its defaults key and uses the fallback shown when the key
            // is missing.
            settings.setFastCrystal(plugin.getConfigManager().getSettings().getBoolean("defaults.fast-crystal", false));
            settings.setSounds(plugin.getConfigManager().getSettings().getBoolean("defaults.sounds", true));
            settings.setParticles(plugin.getConfigManager().getSettings().getBoolean("defaults.particles", true));
            settings.setChatEffects(plugin.getConfigManager().getSettings().getBoolean("defaults.chat-effects", true));
            settings.setPrivateMessages(plugin.getConfigManager().getSettings().getBoolean("defaults.private-messages", true));
            settings.setScoreboard(plugin.getConfigManager().getSettings().getBoolean("defaults.scoreboard", true));
            settings.setAutoAccept(plugin.getConfigManager().getSettings().getBoolean("defaults.auto-accept", false));
            
            // The reset saves, plays a sound and sends a message itself rather than going through
            // notifyAndRefresh, so it plays the success sound instead of the click.
            plugin.getDatabaseManager().getUserDao().saveUserSettingsAsync(settings);
            SoundUtils.playSuccess(player);
            MessageUtils.send(player, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✔</gradient> <gray>All your settings have been restored to defaults!", null);
            // Redraws every slot so the buttons and the header show the restored values.
            initialize(player); // refresh
        });

        // Fill empty slots
        fillEmptySlots(Material.GRAY_STAINED_GLASS_PANE);
    }

    /**
     * Builds a button whose lore shows the current state and offers the opposite action, and which
     * glows only while ON. For example, state true gives ON as the status and "turn OFF" as the
     * hint.
     */
    private ItemStack createToggleButton(String name, boolean state, String description, Material iconMat) {
        String statusText = state ? "<green><bold>ON</bold></green>" : "<red><bold>OFF</bold></red>";
        List<String> lore = new ArrayList<>();
        lore.add("<dark_gray>Configuration Switch</dark_gray>");
        lore.add("");
        lore.add("<gray>" + description + "</gray>");
        lore.add("");
        lore.add("<gray>Current Status: " + statusText);
        lore.add("");
        lore.add(state ? "<yellow>▶ Click to turn <red><bold>OFF</bold></red>" : "<yellow>▶ Click to turn <green><bold>ON</bold></green>");

        return ItemBuilder.of(iconMat)
                .name("<gradient:#00FFAA:#0088FF><bold>" + name + "</bold></gradient>")
                .lore(lore)
                .glow(state)
                .build();
    }

    /**
     * Gives the plain ON/OFF used in the header summary lines, while buttons use the bold form
     * built in createToggleButton.
     */
    private String formatState(boolean state) {
        return state ? "<green>ON</green>" : "<red>OFF</red>";
    }

    /**
     * Shared finish for every toggle click. The caller has already changed the settings object,
     * and newState is used only for the chat message. Each click queues its own asynchronous save,
     * so rapid toggles queue one save per click.
     */
    private void notifyAndRefresh(String settingName, boolean newState) {
        SoundUtils.playClick(player);
        String stateStr = newState ? "<green><bold>ON</bold></green>" : "<red><bold>OFF</bold></red>";
        // The prefix is joined into the raw text here, whereas send takes it as a separate
        // argument.
        MessageUtils.sendRaw(player, plugin.getPrefix() + "<gray>Setting <yellow>" + settingName + "</yellow> toggled to " + stateStr + "<gray>.", null);
        
        // Save settings asynchronously
        plugin.getDatabaseManager().getUserDao().saveUserSettingsAsync(settings);
        
        // Re-render GUI items to update colors/text
        initialize(player);
    }
}
