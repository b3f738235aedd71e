/*
 * Speeds up End Crystal combat for players who have the fast-crystal permission or the global
 * wildcard, have the fast-crystal option on in their user settings, and are in an allowed world.
 * Right-clicking a block with a crystal in either hand clears the crystal item cooldown. A player
 * hitting a crystal has their no-damage ticks reset to zero. Both handlers run at high priority
 * and skip events that are already cancelled.
 */
package com.calvilio.modules.fastcrystal;

import com.calvilio.CalviLioPlugin;

import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class FastCrystalListener implements Listener {

    private final CalviLioPlugin plugin;

    public FastCrystalListener(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    private boolean isAllowedWorld(org.bukkit.World world) {
        if (world == null) return false;
        // A missing or empty fast-crystal.allowed-worlds list allows every world; otherwise the
        // world's name must appear in it exactly. A null world is never allowed.
        java.util.List<String> allowed = plugin.getConfigManager().getMainConfig()
                .getStringList("fast-crystal.allowed-worlds");
        return allowed == null || allowed.isEmpty() || allowed.contains(world.getName());
    }

    /**
     * Eliminates the cooldown before a player can place another End Crystal.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCrystalPlace(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        // Either hand counts, so a crystal in the off hand with something else in the main hand
        // still qualifies.
        if (player.getInventory().getItemInMainHand().getType() != org.bukkit.Material.END_CRYSTAL
                && player.getInventory().getItemInOffHand().getType() != org.bukkit.Material.END_CRYSTAL) {
            return;
        }
        if (!isAllowedWorld(player.getWorld())) {
            return;
        }

        if (!player.hasPermission("calvilio.fastcrystal.use") && !player.hasPermission("calvilio.*")) {
            return;
        }

        // The per-player toggle is read only after the action, item, world and permission checks
        // have passed.
        com.calvilio.modules.settings.UserSettings settings = plugin.getSettingsManager().getSettings(player.getUniqueId());
        if (!settings.isFastCrystal()) {
            return;
        }

        // Clear any existing cooldown so the player can immediately spawn the crystal
        try {
            player.setCooldown(org.bukkit.Material.END_CRYSTAL, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Clears the attacking player's no-damage ticks when they hit an End Crystal.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCrystalAttack(EntityDamageByEntityEvent event) {
        // Only damage dealt directly by a player to a crystal qualifies. When a projectile hits
        // the crystal, the projectile is the damager, so that hit is skipped.
        if (!(event.getEntity() instanceof EnderCrystal)) {
            return;
        }

        if (!(event.getDamager() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getDamager();
        if (!isAllowedWorld(player.getWorld())) {
            return;
        }

        if (!player.hasPermission("calvilio.fastcrystal.use") && !player.hasPermission("calvilio.*")) {
            return;
        }

        com.calvilio.modules.settings.UserSettings settings = plugin.getSettingsManager().getSettings(player.getUniqueId());
        if (!settings.isFastCrystal()) {
            return;
        }

        // Reset the attacker's no-damage ticks
        try {
            player.setNoDamageTicks(0);
        } catch (Exception e) {
        }
    }
}
