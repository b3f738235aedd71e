// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: nested values by dotted path.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * As in Bukkit, a getter given its own default answers with it when the file lacks the path; the
 * getters without one answer null, 0 or false.
 */
public abstract class FileConfiguration {

    /**
     * There is no defaults layer here, so a getter never falls back to defaults added beforehand,
     * as Bukkit's getters do.
     */
    protected Map<String, Object> root = new LinkedHashMap<>();

    public synchronized Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    @SuppressWarnings("unchecked")
    public synchronized void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                if (value == null) return;
                child = new LinkedHashMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }
        if (value == null) node.remove(keys[keys.length - 1]);
        else node.put(keys[keys.length - 1], value);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null && !(value instanceof Map) ? value.toString() : def;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    /** An absent list is empty; scalars in it are turned into their text. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object v : values) {
                if (v != null && !(v instanceof Map) && !(v instanceof List)) list.add(v.toString());
            }
        }
        return list;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object v : values) {
                // Only numbers and number strings are kept, whereas Bukkit also turns a Character
                // into its code.
                if (v instanceof Number n) list.add(n.intValue());
                else if (v instanceof String s) {
                    try {
                        list.add(Integer.parseInt(s.trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return list;
    }
}
