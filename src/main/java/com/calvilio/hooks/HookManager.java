package com.calvilio.hooks;

import com.calvilio.CalviLioPlugin;

import org.bukkit.Bukkit;

/**
 * Finds the optional plug-ins CalviLio works with. Vault and LuckPerms types appear only inside
 * their hook classes, which are loaded only once the plug-in is known to be enabled, so a server
 * without them runs fine.
 */
public class HookManager {

    private final CalviLioPlugin plugin;
    /**
     * Both fields are null until init and again after shutdown. The has* methods only test for
     * null.
     */
    private VaultHook vaultHook;
    private LuckPermsHook luckPermsHook;

    public HookManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs once at enable; plugin.yml soft-depends on both, so they are enabled before this runs.
     */
    public void init() {
        if (Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            // Vault alone is not enough: an economy plug-in must have registered a provider.
            vaultHook = VaultHook.create();
            if (vaultHook != null) {
                plugin.getLogger().info("✔ Hooked into Vault economy");
            } else {
                plugin.getLogger().warning("Vault is installed but no economy provider is registered; economy features are off.");
            }
        }
        // If LuckPerms is enabled but its API is not registered, the hook stays off without a
        // warning.
        if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            luckPermsHook = LuckPermsHook.create();
            if (luckPermsHook != null) {
                plugin.getLogger().info("✔ Hooked into LuckPerms");
            }
        }
    }

    public boolean hasVault() {
        return vaultHook != null;
    }

    /**
     * Null unless hasVault is true.
     */
    public VaultHook getVaultHook() {
        return vaultHook;
    }

    public boolean hasLuckPerms() {
        return luckPermsHook != null;
    }

    /**
     * Null unless hasLuckPerms is true.
     */
    public LuckPermsHook getLuckPermsHook() {
        return luckPermsHook;
    }

    /**
     * Drops the providers so nothing holds on to another plug-in's objects after disable.
     */
    public void shutdown() {
        vaultHook = null;
        luckPermsHook = null;
    }
}
