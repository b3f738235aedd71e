// Stand-in for Vault's net.milkbowl.vault.economy.Economy: the economy service that an economy plug-in registers.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    double getBalance(OfflinePlayer player);
    boolean has(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
