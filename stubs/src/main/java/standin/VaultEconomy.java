// Part of the stand-in host: an in-memory economy registered as Vault's Economy service (the console's money and balance verbs).
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

public class VaultEconomy implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public void setBalance(UUID uuid, double amount) {
        balances.put(uuid, amount);
    }

    public double getBalance(UUID uuid) {
        return balances.getOrDefault(uuid, 0.0);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return getBalance(player.getUniqueId());
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0 || balance < amount) {
            return new EconomyResponse(EconomyResponse.ResponseType.FAILURE);
        }
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(EconomyResponse.ResponseType.SUCCESS);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(EconomyResponse.ResponseType.FAILURE);
        }
        double balance = getBalance(player) + amount;
        balances.put(player.getUniqueId(), balance);
        return new EconomyResponse(EconomyResponse.ResponseType.SUCCESS);
    }
}
