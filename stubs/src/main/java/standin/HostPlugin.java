// Part of the stand-in host: a plug-in the console server provides itself (Vault, Essentials), always enabled.
package standin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class HostPlugin implements Plugin {

    private final String name;
    private final Logger logger;

    public HostPlugin(String name, Logger logger) {
        this.name = name;
        this.logger = logger;
    }

    @Override public String getName() { return name; }
    @Override public Logger getLogger() { return logger; }
    @Override public File getDataFolder() { return new File("plugins", name); }
    @Override public boolean isEnabled() { return true; }
}
