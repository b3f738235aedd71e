package com.calvilio.config;

import com.calvilio.CalviLioPlugin;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One YAML file in the plugin's data folder, copied whole from the jar on first start.
 */
public class ConfigFile {

    /**
     * Also the source of the bundled copy, through saveResource, so the name must match a resource
     * in the jar.
     */
    private final CalviLioPlugin plugin;
    private final String fileName;
    private final File file;
    /**
     * Replaced as a whole by reload, which runs off the main thread; volatile so every reader
     * sees either the old or the new configuration, never one still being filled.
     */
    private volatile YamlConfiguration config;

    public ConfigFile(CalviLioPlugin plugin, String fileName) {
        this.plugin = plugin;
        this.fileName = fileName;
        this.file = new File(plugin.getDataFolder(), fileName);
        reload();
    }

    /**
     * Copies the jar's file on first start, then loads the file on disk into a new object and
     * swaps it in only once it is complete.
     */
    void reload() {
        if (!file.exists()) {
            // With false an existing file is never overwritten, so edits on disk survive every
            // reload.
            plugin.saveResource(fileName, false);
        }

        // A malformed file loads as an empty configuration instead of throwing, so every getter
        // falls back to its default.
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * A caller that keeps this object past a reload keeps reading the old values.
     */
    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Writes the current in-memory values back to disk; a failure is only logged.
     */
    public void save() {
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save " + fileName + ": " + e.getMessage());
        }
    }

    public String getString(String path) {
        // Null when the path is missing.
        return config.getString(path);
    }

    public String getString(String path, String def) {
        return config.getString(path, def);
    }

    public int getInt(String path, int def) {
        return config.getInt(path, def);
    }

    public boolean getBoolean(String path, boolean def) {
        return config.getBoolean(path, def);
    }

    public double getDouble(String path, double def) {
        return config.getDouble(path, def);
    }

    public long getLong(String path, long def) {
        return config.getLong(path, def);
    }

    public List<String> getStringList(String path) {
        // An empty list when the path is missing.
        return config.getStringList(path);
    }
}
