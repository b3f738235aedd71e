// Stand-in for Paper's org.bukkit.event.player.PlayerInteractEvent: a player clicked a block or the air.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    /**
     * Cancelling sets a plain flag here, while Paper's setCancelled denies both block use and item
     * use, and its isCancelled reads the block-use result.
     */
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock) {
        this.player = player;
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
    }

    public Player getPlayer() { return player; }
    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clickedBlock; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
