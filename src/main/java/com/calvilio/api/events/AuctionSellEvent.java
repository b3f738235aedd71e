/*
 * Carries a completed auction sale to listeners: the seller, buyer, item and price are fixed when
 * the event is built and cannot be changed by listeners. The class has no cancel flag, so
 * listeners can only react to the sale.
 */
package com.calvilio.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when an item is successfully sold in the auction house.
 */
public class AuctionSellEvent extends Event {

    /**
     * Shared by every instance; Bukkit finds it through the static getHandlerList when listeners
     * register.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player seller;
    private final Player buyer;
    private final ItemStack item;
    private final double price;

    public AuctionSellEvent(Player seller, Player buyer, ItemStack item, double price) {
        // Passing false marks the event synchronous, so Bukkit expects it to be fired on the main
        // server thread.
        super(false);
        this.seller = seller;
        this.buyer = buyer;
        this.item = item;
        this.price = price;
    }

    public Player getSeller() {
        return seller;
    }

    public Player getBuyer() {
        return buyer;
    }

    public ItemStack getItem() {
        return item;
    }

    public double getPrice() {
        return price;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

}
