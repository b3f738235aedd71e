// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: a plug-in's main class, with its data folder, logger, resources and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private String name;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();
    private volatile boolean enabled;

    /** What the server's plug-in loader does before enabling: name, folder, logger and plugin.yml's commands. */
    public final void init(String name, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** As in Bukkit, the flag changes before onEnable and before onDisable run. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable();
        else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return name; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }

    /** A command that plugin.yml declares, by name; null otherwise. */
    public PluginCommand getCommand(String name) {
        // Only declared names are found here; Bukkit's getCommand also resolves a command's
        // aliases.
        return commands.get(name.toLowerCase());
    }

    public InputStream getResource(String path) {
        return getClass().getClassLoader().getResourceAsStream(path.replace('\\', '/'));
    }

    /** Copies a resource of the jar into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("No resource " + path + " in the jar");
            // An existing file is kept without a word here; Bukkit logs a warning that it could
            // not save it.
            if (target.exists() && !replace) return;
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Copying " + path + " into " + target + " failed: " + e.getMessage());
        }
    }
}
