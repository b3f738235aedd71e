package com.calvilio.config;

import com.calvilio.CalviLioPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads every configuration file when constructed: config.yml, database.yml, messages.yml,
 * menus.yml and one file per module, named after the module key.
 */
public class ConfigManager {

    /**
     * Each key becomes "<key>.yml" and must ship in the jar. The getters below use the same
     * literals, so a key dropped here makes its getter return null.
     */
    private static final String[] MODULE_KEYS = {
            "auction", "cleaner", "enderchest", "homes", "rtp", "settings",
            "spawn", "team", "teleport", "tpa", "worth"
    };

    private final ConfigFile mainConfig;
    private final ConfigFile database;
    private final ConfigFile messages;
    private final ConfigFile menus;
    /**
     * Filled once in the constructor and never changed, so async timers may read it freely.
     */
    private final Map<String, ConfigFile> modules = new HashMap<>();

    /**
     * Loads synchronously; on first start each missing file is copied from the jar before it is
     * read.
     */
    public ConfigManager(CalviLioPlugin plugin) {
        this.mainConfig = new ConfigFile(plugin, "config.yml");
        this.database = new ConfigFile(plugin, "database.yml");
        this.messages = new ConfigFile(plugin, "messages.yml");
        this.menus = new ConfigFile(plugin, "menus.yml");
        for (String key : MODULE_KEYS) {
            modules.put(key, new ConfigFile(plugin, key + ".yml"));
        }
    }

    /**
     * Runs off the main thread. Each file swaps in its new contents on its own, so a reader may
     * see one file already reloaded and another not yet, but never a half-loaded file.
     */
    public void reloadAll() {
        mainConfig.reload();
        database.reload();
        messages.reload();
        menus.reload();
        // HashMap order is unspecified, so the module files reload in no fixed order.
        for (ConfigFile file : modules.values()) {
            file.reload();
        }
    }

    /**
     * The switch is the "enabled" key of the module's own file (commands name "<key>.yml" when
     * refusing); a key without a file, or a file without the key, counts as enabled.
     */
    public boolean isModuleEnabled(String key) {
        ConfigFile file = modules.get(key);
        // Any other key, for example "msg", is always enabled. A file missing the key is enabled
        // too, so a module can only be turned off by writing enabled: false.
        return file == null || file.getBoolean("enabled", true);
    }

    public ConfigFile getMainConfig() { return mainConfig; }
    public ConfigFile getDatabase() { return database; }
    public ConfigFile getMessages() { return messages; }
    public ConfigFile getMenus() { return menus; }
    /**
     * Null only for a key that is not in MODULE_KEYS.
     */
    public ConfigFile getAuction() { return modules.get("auction"); }
    public ConfigFile getCleaner() { return modules.get("cleaner"); }
    public ConfigFile getEnderchest() { return modules.get("enderchest"); }
    public ConfigFile getHomes() { return modules.get("homes"); }
    public ConfigFile getRtp() { return modules.get("rtp"); }
    public ConfigFile getSettings() { return modules.get("settings"); }
    public ConfigFile getSpawn() { return modules.get("spawn"); }
    public ConfigFile getTeam() { return modules.get("team"); }
    public ConfigFile getTpa() { return modules.get("tpa"); }
    public ConfigFile getWorth() { return modules.get("worth"); }
}
