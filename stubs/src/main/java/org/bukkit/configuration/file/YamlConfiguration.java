// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: a FileConfiguration read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options);
    }

    /** A missing or broken file gives an empty configuration, with the error logged, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (Exception e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    private void load(Reader reader) {
        Object data = yaml().load(reader);
        // A top level that is not a map gives an empty root and logs nothing, whereas Bukkit
        // rejects it, so loadConfiguration logs an error.
        root = data instanceof Map ? new LinkedHashMap<>((Map<String, Object>) data) : new LinkedHashMap<>();
    }

    public String saveToString() {
        synchronized (this) {
            return root.isEmpty() ? "" : yaml().dump(root);
        }
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
