/*
 * Shows a three-row confirmation menu for leaving or disbanding a team. The flag given by the
 * caller sets both the wording and the manager call behind the confirm button. Cancel sends the
 * player back to TeamGui if they are still in a team, and otherwise just closes the menu.
 */
package com.calvilio.modules.team;

import com.calvilio.CalviLioPlugin;
import com.calvilio.gui.BaseGui;
import com.calvilio.utilities.ItemBuilder;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class TeamConfirmGui extends BaseGui {
    private final CalviLioPlugin plugin;
    /**
     * Set by the caller: true makes confirm call disbandTeam, false makes it call leaveTeam.
     */
    private final boolean isLeader;

    public TeamConfirmGui(CalviLioPlugin plugin, boolean isLeader) {
        super("<gradient:#FF4500:#FF0000><bold>CONFIRM TEAM ACTION</bold></gradient>", 3);
        this.plugin = plugin;
        this.isLeader = isLeader;
    }

    @Override
    public void initialize(Player player) {
        drawBorder(Material.RED_STAINED_GLASS_PANE);

        String actionTitle = isLeader ? "<gradient:#FF4500:#FF0000><bold>✔ CONFIRM DISBAND TEAM</bold></gradient>" : "<gradient:#FF4500:#FF0000><bold>✔ CONFIRM LEAVE TEAM</bold></gradient>";
        // Slots 11 and 15 sit inside the border in the middle row of the 27-slot menu, with
        // confirm on the left and cancel on the right.
        setItem(11, ItemBuilder.of(Material.RED_CONCRETE)
                .name(actionTitle)
                .lore(Arrays.asList(
                        "<dark_gray>Permanent Action</dark_gray>",
                        "",
                        isLeader ? "<gray>Are you sure you want to completely" : "<gray>Are you sure you want to leave",
                        isLeader ? "<gray>disband and delete your team?" : "<gray>your current team?",
                        "",
                        "<red>▶ Click to Confirm"
                ))
                .glow(true)
                .build(), event -> {
                    // The menu is closed before the manager call, so the team change does not
                    // happen while this menu is still open.
                    player.closeInventory();
                    if (isLeader) {
                        plugin.getTeamManager().disbandTeam(player);
                    } else {
                        plugin.getTeamManager().leaveTeam(player);
                    }
                });

        setItem(15, ItemBuilder.of(Material.LIME_CONCRETE)
                .name("<gradient:#00FF7F:#00FA9A><bold>✖ CANCEL ACTION</bold></gradient>")
                .lore(Arrays.asList(
                        "<gray>Click to return to Team Management."
                ))
                .build(), event -> {
                    // The team is looked up again at click time instead of being stored, so if the
                    // player has left meanwhile the menu just closes.
                    Team team = plugin.getTeamManager().getPlayerTeam(player.getUniqueId());
                    if (team != null) {
                        TeamGui gui = new TeamGui(plugin, player, team);
                        gui.open(player);
                    } else {
                        player.closeInventory();
                    }
                });

        // This runs after both buttons are placed, so the filler panes only take the slots that
        // are still empty.
        fillEmptySlots(Material.GRAY_STAINED_GLASS_PANE);
    }
}
