/*
 * Offers random teleports to three worlds with the fixed names "world", "world_nether" and
 * "world_the_end". The title, row count, border material and each button's name and description
 * come from the rtp config, with built-in defaults. A button appears in slot 11, 13 or 15 only
 * when the RtpManager reports that world enabled or the viewer has calvilio.admin.*. A click
 * closes the inventory and, if a world with that name is loaded, hands the player and the world to
 * startRtp.
 */
package com.calvilio.modules.rtp;

import com.calvilio.CalviLioPlugin;
import com.calvilio.gui.BaseGui;
import com.calvilio.utilities.ItemBuilder;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class RtpGui extends BaseGui {

    private final CalviLioPlugin plugin;

    public RtpGui(CalviLioPlugin plugin) {
        // The config lookups run as the arguments to the super call; a missing rows key gives 3
        // rows, which places slots 11, 13 and 15 at columns 2, 4 and 6 of the middle row.
        super(
                plugin.getConfigManager().getRtp().getString("gui.title", "<gradient:#00FFAA:#0088FF><bold>ʀᴀɴᴅᴏᴍ ᴛᴇʟᴇᴘᴏʀᴛ</bold></gradient>"),
                plugin.getConfigManager().getRtp().getInt("gui.rows", 3)
        );
        this.plugin = plugin;
    }

    /**
     * Material.valueOf needs the configured border value to match an enum constant name exactly,
     * including case; any other value throws IllegalArgumentException.
     */
    @Override
    public void initialize(Player player) {
        // Draw border
        drawBorder(Material.valueOf(plugin.getConfigManager().getRtp().getString("gui.border", "PURPLE_STAINED_GLASS_PANE")));

        // Enablement is checked by world name, so each button is tied to these exact world names
        // rather than to a dimension type.
        boolean overworldEnabled = plugin.getRtpManager().isWorldEnabled("world");
        boolean netherEnabled = plugin.getRtpManager().isWorldEnabled("world_nether");
        boolean endEnabled = plugin.getRtpManager().isWorldEnabled("world_the_end");

        // Position 11: Overworld
        if (overworldEnabled || player.hasPermission("calvilio.admin.*")) {
            // The admin permission only controls whether the button is shown; whether startRtp
            // also checks enablement is decided inside startRtp.
            setItem(11, ItemBuilder.of(Material.GRASS_BLOCK)
                    .name(plugin.getConfigManager().getRtp().getString("worlds.world.name", "<green><bold>Overworld</bold></green>"))
                    .lore(Arrays.asList(
                            "<dark_gray>Dimension</dark_gray>",
                            "",
                            plugin.getConfigManager().getRtp().getString("worlds.world.description", "<gray>Teleport to a safe random location in the Overworld.</gray>"),
                            "",
                            "<green>▶ Click to Teleport"
                    ))
                    .glow(true)
                    .build(), event -> {
                        // The inventory closes before the world lookup, so a click on a world that
                        // is not loaded still closes the screen, with no other effect.
                        player.closeInventory();
                        World w = Bukkit.getWorld("world");
                        // Bukkit.getWorld returns null when no loaded world has this name, and in
                        // that case startRtp is not called.
                        if (w != null) plugin.getRtpManager().startRtp(player, w);
                    });
        }

        // Position 13: Nether
        if (netherEnabled || player.hasPermission("calvilio.admin.*")) {
            setItem(13, ItemBuilder.of(Material.NETHERRACK)
                    .name(plugin.getConfigManager().getRtp().getString("worlds.world_nether.name", "<red><bold>The Nether</bold></red>"))
                    .lore(Arrays.asList(
                            "<dark_gray>Dimension</dark_gray>",
                            "",
                            plugin.getConfigManager().getRtp().getString("worlds.world_nether.description", "<gray>Teleport to a safe random location in the Nether.</gray>"),
                            "",
                            "<red>▶ Click to Teleport"
                    ))
                    .glow(true)
                    .build(), event -> {
                        player.closeInventory();
                        World w = Bukkit.getWorld("world_nether");
                        // Same null guard as the Overworld button, applied to the "world_nether"
                        // name.
                        if (w != null) plugin.getRtpManager().startRtp(player, w);
                    });
        }

        // Position 15: The End
        if (endEnabled || player.hasPermission("calvilio.admin.*")) {
            setItem(15, ItemBuilder.of(Material.END_STONE)
                    .name(plugin.getConfigManager().getRtp().getString("worlds.world_the_end.name", "<light_purple><bold>The End</bold></light_purple>"))
                    .lore(Arrays.asList(
                            "<dark_gray>Dimension</dark_gray>",
                            "",
                            plugin.getConfigManager().getRtp().getString("worlds.world_the_end.description", "<gray>Teleport to a safe random location in the End.</gray>"),
                            "",
                            "<light_purple>▶ Click to Teleport"
                    ))
                    .glow(true)
                    .build(), event -> {
                        player.closeInventory();
                        World w = Bukkit.getWorld("world_the_end");
                        // Same null guard, applied to the "world_the_end" name.
                        if (w != null) plugin.getRtpManager().startRtp(player, w);
                    });
        }

        // Fills the slots left empty by the border and by whichever of the three buttons were not
        // shown.
        fillEmptySlots(Material.GRAY_STAINED_GLASS_PANE);
    }
}
