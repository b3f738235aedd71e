// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse: the outcome of a withdrawal or deposit.
package net.milkbowl.vault.economy;

public class EconomyResponse {

    /**
     * Vault also has NOT_IMPLEMENTED.
     */
    public enum ResponseType { SUCCESS, FAILURE }

    public final ResponseType type;

    public EconomyResponse(ResponseType type) {
        this.type = type;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
