/*
 * Wraps the economy provider registered with Vault through Bukkit's services manager. create
 * builds a hook only when a provider exists, and every other method passes its call straight to
 * that Economy. Balance and fund checks read online players, while withdrawals and deposits report
 * only whether the transaction succeeded.
 */
package com.calvilio.hooks;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The economy registered with Vault.
 */
public class VaultHook {

    private final Economy economy;

    private VaultHook(Economy economy) {
        this.economy = economy;
    }

    /**
     * Null when no economy provider is registered.
     */
    static VaultHook create() {
        RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
        // Both the registration and its provider are checked, so a registration without a provider
        // also yields null instead of a hook that fails on first use.
        if (registration == null || registration.getProvider() == null) return null;
        return new VaultHook(registration.getProvider());
    }

    public double getBalance(Player player) {
        return economy.getBalance(player);
    }

    public boolean hasEnough(Player player, double amount) {
        return economy.has(player, amount);
    }

    public boolean withdraw(Player player, double amount) {
        // Only the response's success flag is passed on; its error message and resulting balance
        // are dropped, so a false return carries no reason.
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    /**
     * Takes a UUID because the receiver, an auction seller, may be offline.
     */
    public boolean deposit(UUID uuid, double amount) {
        return economy.depositPlayer(Bukkit.getOfflinePlayer(uuid), amount).transactionSuccess();
    }
}
