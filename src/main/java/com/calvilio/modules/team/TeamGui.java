/*
 * Builds the team management menu from the configured title, row count and border material. Member
 * heads fill the inner slots, and invite, friendly-fire, home and disband/leave buttons sit at
 * fixed bottom-row slots. Click handlers call the plugin's team manager, then refresh() clears and
 * rebuilds the menu from the Team object held since construction. The viewer's role, read for each
 * head, controls which management hints and actions are offered.
 */
package com.calvilio.modules.team;

import com.calvilio.CalviLioPlugin;
import com.calvilio.gui.BaseGui;
import com.calvilio.utilities.ChatPromptManager;
import com.calvilio.utilities.ItemBuilder;
import com.calvilio.utilities.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class TeamGui extends BaseGui {
    private final CalviLioPlugin plugin;
    private final Player player;
    /**
     * Captured once at construction; refresh() reads this same object again and never looks the
     * team up anew.
     */
    private final Team team;

    public TeamGui(CalviLioPlugin plugin, Player player, Team team) {
        // Rows default to 5, which gives 45 slots, the minimum needed for the fixed buttons at
        // slots 38 to 44.
        super(plugin.getConfigManager().getTeam().getString("gui.title", "<gradient:#FFD700:#FF8C00><bold>ᴛᴇᴀᴍ ᴍᴀɴᴀɢᴇᴍᴇɴᴛ</bold></gradient>"),
                plugin.getConfigManager().getTeam().getInt("gui.rows", 5));
        this.plugin = plugin;
        this.player = player;
        this.team = team;
    }

    @Override
    public void initialize(Player player) {
        // Material.valueOf throws IllegalArgumentException if the configured border name is not a
        // Material constant.
        drawBorder(Material.valueOf(plugin.getConfigManager().getTeam().getString("gui.border", "ORANGE_STAINED_GLASS_PANE")));

        // Slot 10 is row 1, column 1, the first slot inside the top and left border.
        int slot = 10;
        for (Map.Entry<UUID, TeamRole> entry : team.getMembers().entrySet()) {
            // Tracing from 10: heads go in slots 10–16, 19–25 and 28–34, and reaching 35 stops the
            // loop. At most 21 members are shown, and any further members get no head.
            if (slot >= 35) break;
            // Skip past the left and right border columns
            if (slot % 9 == 0 || (slot + 1) % 9 == 0) {
                slot += 2;
            }
            UUID memberUuid = entry.getKey();
            TeamRole role = entry.getValue();
            // A member whose name the server has never recorded has a null name and is labelled
            // "Unknown".
            OfflinePlayer op = Bukkit.getOfflinePlayer(memberUuid);
            String name = op.getName() != null ? op.getName() : "Unknown";
            boolean isOnline = op.isOnline();

            List<String> lore = new ArrayList<>();
            lore.add("<dark_gray>Team Member</dark_gray>");
            lore.add("");
            lore.add("<gray>Role: " + role.getDisplayName());
            lore.add("<gray>Status: " + (isOnline ? "<green>ONLINE</green>" : "<red>OFFLINE</red>"));
            lore.add("");

            // Uses the viewer's role; a head shows action hints only if that role can manage the
            // member's role and the member is not the viewer.
            TeamRole myRole = team.getRole(player.getUniqueId());
            if (myRole.canManage(role) && !memberUuid.equals(player.getUniqueId())) {
                lore.add("<green>▶ Left-Click to PROMOTE");
                // Only the leader is offered demotion, which matches the leader-only demote branch
                // in the click handler.
                if (myRole == TeamRole.LEADER) {
                    lore.add("<yellow>▶ Right-Click to DEMOTE");
                }
                lore.add("<red>▶ Shift-Right-Click to KICK");
            }

            ItemStack head = ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(memberUuid)
                    .name("<yellow><bold>" + name + "</bold></yellow>")
                    .lore(lore)
                    .build();

            // Every head gets a handler, so the same management check is repeated inside it to
            // make clicks on heads that cannot be managed do nothing.
            setItem(slot, head, event -> {
                if (!myRole.canManage(role) || memberUuid.equals(player.getUniqueId())) {
                    return;
                }
                // Offline members cannot be promoted, demoted or kicked from here, because the
                // manager calls need an online Player.
                Player targetPlayer = Bukkit.getPlayer(memberUuid);
                if (targetPlayer == null || !targetPlayer.isOnline()) {
                    MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Target player must be online to manage their rank!", null);
                    return;
                }

                // Shift-right is tested first because it also counts as a right click, and it
                // would otherwise demote. Shift-left still falls through to promote.
                if (event.isShiftClick() && event.isRightClick()) {
                    plugin.getTeamManager().kickPlayer(player, targetPlayer);
                    // Each action refreshes the menu so that roles and the member list are redrawn
                    // from the team object.
                    refresh();
                } else if (event.isLeftClick()) {
                    plugin.getTeamManager().promotePlayer(player, targetPlayer);
                    refresh();
                } else if (event.isRightClick() && myRole == TeamRole.LEADER) {
                    plugin.getTeamManager().demotePlayer(player, targetPlayer);
                    refresh();
                }
            });
            slot++;
        }

        // Closes the menu and registers a TEAM_INVITE chat prompt; the typed name is handled by
        // ChatPromptManager.
        setItem(38, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name("<gradient:#00FFAA:#0088FF><bold>INVITE PLAYER</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>Team Action</dark_gray>",
                        "",
                        "<gray>Click to invite a new player to your team.",
                        "",
                        "<green>▶ Click to Invite via Chat prompt"
                ))
                .build(), event -> {
                    player.closeInventory();
                    ChatPromptManager.prompt(player, ChatPromptManager.PromptType.TEAM_INVITE);
                    MessageUtils.send(player, plugin.getPrefix(), "<yellow>Type the name of the player to invite in chat within 30 seconds (or type 'cancel'):", null);
                });

        // The status text, icon and glow are read when the menu is built, so the toggle refreshes
        // the menu to show the new state.
        String ffStatus = team.isFriendlyFire() ? "<green><bold>ON (PvP Enabled)</bold></green>" : "<red><bold>OFF (Safe)</bold></red>";
        setItem(40, ItemBuilder.of(team.isFriendlyFire() ? Material.IRON_SWORD : Material.SHIELD)
                .name("<gradient:#FFD700:#FFA500><bold>FRIENDLY FIRE</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>PvP Setting</dark_gray>",
                        "",
                        "<gray>Current Status: " + ffStatus,
                        "<gray>Default Status: <red><bold>OFF</bold></red>",
                        "",
                        "<yellow>▶ Click to toggle Friendly Fire"
                ))
                .glow(team.isFriendlyFire())
                .build(), event -> {
                    plugin.getTeamManager().toggleFriendlyFire(player);
                    refresh();
                });

        boolean hasHome = team.getHomeLocation() != null;
        setItem(42, ItemBuilder.of(Material.OAK_DOOR)
                .name("<gradient:#00FF7F:#00FA9A><bold>TEAM HOME</bold></gradient>")
                .lore(Arrays.asList(
                        "<dark_gray>Shared Waypoint</dark_gray>",
                        "",
                        "<gray>Home Status: " + (hasHome ? "<green>SET</green>" : "<red>NOT SET</red>"),
                        "",
                        "<green>▶ Left-Click to Teleport Home",
                        "<yellow>▶ Right-Click to Set Home here"
                ))
                .build(), event -> {
                    // Right-click sets the home and refreshes to update SET/NOT SET; any other
                    // click closes the menu before teleportHome.
                    if (event.isRightClick()) {
                        plugin.getTeamManager().setHome(player);
                        refresh();
                    } else {
                        player.closeInventory();
                        plugin.getTeamManager().teleportHome(player);
                    }
                });

        // Leadership is decided by the leader UUID, and it sets both the button text and the mode
        // passed to TeamConfirmGui.
        boolean isLeader = team.getLeaderUuid().equals(player.getUniqueId());
        setItem(44, ItemBuilder.of(Material.REDSTONE_BLOCK)
                .name(isLeader ? "<gradient:#FF4500:#FF0000><bold>DISBAND TEAM</bold></gradient>" : "<gradient:#FF4500:#FF0000><bold>LEAVE TEAM</bold></gradient>")
                .lore(Arrays.asList(
                        "<gray>Click to open confirmation menu to " + (isLeader ? "disband the team." : "leave the team."),
                        "",
                        "<red>▶ Click to open confirmation"
                ))
                .build(), event -> {
                    TeamConfirmGui confGui = new TeamConfirmGui(plugin, isLeader);
                    confGui.open(player);
                });

        fillEmptySlots(Material.GRAY_STAINED_GLASS_PANE);
    }

    /**
     * Clearing first removes items from slots the rebuild may not fill again, such as a kicked
     * member's head, before initialize runs with the stored player.
     */
    public void refresh() {
        inventory.clear();
        initialize(player);
    }
}
