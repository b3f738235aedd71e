/*
 * Starts the server with no Vault economy and runs /ah sell, checking for the refusal message,
 * that the diamond stays in Alice's main hand and that no active listing appears.
 */
package com.calvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** The auction house without a Vault economy (AuctionTest runs with one). */
class AuctionNoEconomyTest extends ServerTestBase {

    /**
     * Returning false is this class's only override, so every command here runs with no economy to
     * take or pay money.
     */
    @Override
    protected boolean withVault() {
        return false;
    }

    @Test
    void sellIsRefusedAndTheItemStaysInHand() {
        List<String> out = run("join Alice", "Alice: give DIAMOND 1", "Alice: /ah sell 100");
        assertTrue(out.contains("[Alice] CalviLio » ✖ Auction House requires a Vault-compatible Economy plugin!"), String.join("\n", out));
        assertEquals(Material.DIAMOND, player("Alice").getInventory().getItemInMainHand().getType());
        assertTrue(plugin().getAuctionManager().getActiveListings().isEmpty());
    }
}
