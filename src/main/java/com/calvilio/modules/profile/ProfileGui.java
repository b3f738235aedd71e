/*
 * Builds a four-row, display-only profile screen about a target player. The constructor resolves
 * the target's UserSettings once, and initialize reads kills, deaths, first join and last seen
 * from that object. It adds a balance from the Vault hook and a rank from the LuckPerms hook, with
 * fallbacks of 0.0 and "Player" when a hook is missing, plus the target's team, active auction
 * count and playtime. It then places five items in slots 13, 19, 21, 23 and 25. Values that need
 * the target to be online (health, food, XP and location) fall back to fixed defaults when the
 * target is not online.
 */
package com.calvilio.modules.profile;

import com.calvilio.CalviLioPlugin;
import com.calvilio.gui.BaseGui;
import com.calvilio.modules.settings.UserSettings;
import com.calvilio.modules.team.Team;
import com.calvilio.utilities.ItemBuilder;
import com.calvilio.utilities.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ProfileGui extends BaseGui {

    private final CalviLioPlugin plugin;
    private final Player target;
    private final UserSettings settings;

    public ProfileGui(CalviLioPlugin plugin, Player viewer, Player target) {
        super("<gradient:#00FFAA:#0088FF><bold>ᴘʟᴀʏᴇʀ ᴘʀᴏғɪʟᴇ</bold></gradient>", 4);
        this.plugin = plugin;
        this.target = target;
        // Looked up once per screen; every stat in initialize that comes from settings reads this
        // same object.
        this.settings = plugin.getSettingsManager().getSettings(target.getUniqueId());
    }

    @Override
    public void initialize(Player player) {
        drawBorder(Material.CYAN_STAINED_GLASS_PANE);

        // Data values
        double balance = plugin.getHookManager().hasVault() ? plugin.getHookManager().getVaultHook().getBalance(target) : 0.0;
        int kills = settings.getKills();
        int deaths = settings.getDeaths();
        // With zero deaths the ratio is simply the kill count, which avoids dividing by zero. For
        // example, 5 kills and 0 deaths shows 5.00, and 7 kills and 2 deaths shows 3.50.
        double kdr = deaths > 0 ? (double) kills / deaths : kills;
        // ProfileManager adds the seconds elapsed since last-seen to the stored total, clamping
        // that extra to zero, so the figure includes a running session.
        long totalSeconds = plugin.getProfileManager().getPlaytimeSeconds(target);
        
        String rank = plugin.getHookManager().hasLuckPerms() ? plugin.getHookManager().getLuckPermsHook().getPrimaryGroup(target) : "Player";
        // A null team means the target has none; the lore shows "None" in that case.
        Team team = plugin.getTeamManager().getPlayerTeam(target.getUniqueId());
        long activeAuctions = plugin.getAuctionManager().getPlayerActiveCount(target.getUniqueId());
        
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        // A first-join value of 0 or less is shown as the current date instead of the epoch. Both
        // dates are formatted in the JVM's default locale and time zone.
        String firstJoinStr = sdf.format(new Date(settings.getFirstJoin() > 0 ? settings.getFirstJoin() : System.currentTimeMillis()));
        // Online targets show a live marker instead of a date, so last-seen is formatted only for
        // targets who are not online.
        String lastSeenStr = target.isOnline() ? "<green>ONLINE NOW</green>" : sdf.format(new Date(settings.getLastSeen()));

        // 1. CENTER BIG PROFILE SKULL HEAD (SLOT 13)
        List<String> headLore = new ArrayList<>();
        headLore.add("<dark_gray>Character Overview</dark_gray>");
        headLore.add("");
        headLore.add("<gray>Rank: <white><bold>" + rank.toUpperCase() + "</bold></white>");
        headLore.add("<gray>Team: <yellow>" + (team != null ? team.getName() : "None"));
        // The "%,.2f" pattern adds grouping separators and two decimals; for example, 1234567.5
        // renders as "1,234,567.50" in an English locale.
        headLore.add("<gray>Balance: <green>$" + String.format("%,.2f", balance));
        headLore.add("<gray>Active Auctions: <yellow>" + activeAuctions);
        headLore.add("");
        headLore.add("<gray>First Join: <white>" + firstJoinStr);
        headLore.add("<gray>Last Seen: <white>" + lastSeenStr);
        headLore.add("");

        ItemStack head = ItemBuilder.of(Material.PLAYER_HEAD)
                .skullOwner(target)
                .name("<gradient:#00FFAA:#0088FF><bold>" + target.getName() + "'s Profile</bold></gradient>")
                .lore(headLore)
                .glow(true)
                .build();
        // In a nine-wide grid, slot 13 is the centre of the second row. Slots 19, 21, 23 and 25
        // are columns 1, 3, 5 and 7 of the third row.
        setItem(13, head);

        // 2. COMBAT STATS (SLOT 19)
        setItem(19, ItemBuilder.of(Material.DIAMOND_SWORD)
                .name("<gradient:#FF4500:#FF0000><bold>COMBAT STATISTICS</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>PvP Performance</dark_gray>",
                        "",
                        "<gray>Player Kills: <green>" + kills,
                        "<gray>Deaths: <red>" + deaths,
                        "<gray>Kill/Death Ratio: <yellow>" + String.format("%.2f", kdr),
                        ""
                ))
                .build());

        // 3. PLAYTIME INFO (SLOT 21)
        setItem(21, ItemBuilder.of(Material.CLOCK)
                .name("<gradient:#FFD700:#FFA500><bold>PLAYTIME & ACTIVITY</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>Server Dedication</dark_gray>",
                        "",
                        "<gray>Total Playtime: <yellow>" + TimeUtils.formatDuration(totalSeconds),
                        "<gray>First Joined: <white>" + firstJoinStr,
                        ""
                ))
                .build());

        // 4. HEALTH, FOOD & XP (SLOT 23)
        double health = target.isOnline() ? target.getHealth() : 20.0;
        // Targets who are not online are shown with full health and food (20) and level 0 rather
        // than stored values.
        int food = target.isOnline() ? target.getFoodLevel() : 20;
        int xpLevel = target.isOnline() ? target.getLevel() : 0;
        setItem(23, ItemBuilder.of(Material.GOLDEN_APPLE)
                .name("<gradient:#00FF7F:#00FA9A><bold>PLAYER STATUS</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>Live Vitals</dark_gray>",
                        "",
                        "<gray>Health: <red>❤ " + String.format("%.1f", health) + " / 20.0",
                        "<gray>Food Level: <yellow>🍗 " + food + " / 20",
                        "<gray>XP Level: <green>✦ Level " + xpLevel,
                        ""
                ))
                .build());

        // 5. WORLD / OTHER INFO (SLOT 25)
        String worldName = target.isOnline() ? target.getWorld().getName() : "Unknown";
        // Targets who are not online show world "Unknown" at 0, 0, 0. Each coordinate is the block
        // coordinate of the target's current location.
        int x = target.isOnline() ? target.getLocation().getBlockX() : 0;
        int y = target.isOnline() ? target.getLocation().getBlockY() : 0;
        int z = target.isOnline() ? target.getLocation().getBlockZ() : 0;
        setItem(25, ItemBuilder.of(Material.COMPASS)
                .name("<gradient:#9370DB:#8A2BE2><bold>LOCATION & WORLD</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>Current Position</dark_gray>",
                        "",
                        "<gray>World: <white>" + worldName,
                        "<gray>Coordinates: <yellow>" + x + ", " + y + ", " + z,
                        ""
                ))
                .build());

        // Runs after all five items are placed, so it only fills the slots left over around them.
        fillEmptySlots(Material.GRAY_STAINED_GLASS_PANE);
    }
}
