package com.calvilio.hooks;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Reads ranks from LuckPerms.
 */
public class LuckPermsHook {

    private final LuckPerms luckPerms;

    private LuckPermsHook(LuckPerms luckPerms) {
        this.luckPerms = luckPerms;
    }

    /**
     * Null when LuckPerms has not registered its API.
     */
    static LuckPermsHook create() {
        RegisteredServiceProvider<LuckPerms> registration = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        // Either null means no usable API, so the hook is not built.
        if (registration == null || registration.getProvider() == null) return null;
        return new LuckPermsHook(registration.getProvider());
    }

    /**
     * Never null: LuckPerms keeps online players loaded, but "default", its own base group, is
     * returned should the user or group be missing.
     */
    public String getPrimaryGroup(Player player) {
        // getUser returns only users already in memory and never loads from storage. This keeps
        // the call cheap on the main thread.
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null || user.getPrimaryGroup() == null) return "default";
        return user.getPrimaryGroup();
    }
}
