// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: nested values by dotted path, with defaults.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.Configuration;

/**
 * As in Bukkit, a getter given its own default answers with it when the file lacks the path; the
 * getters without one fall back to the defaults set with setDefaults.
 */
public abstract class FileConfiguration implements Configuration {

    protected Map<String, Object> root = new LinkedHashMap<>();
    private Configuration defaults;

    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    public Configuration getDefaults() {
        return defaults;
    }

    /** The value in this file, without defaults. */
    private synchronized Object own(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    private Object fallback(String path) {
        return defaults == null ? null : defaults.get(path);
    }

    @Override
    public Object get(String path) {
        Object value = own(path);
        return value != null ? value : fallback(path);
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

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(root, "", deep, keys);
        return keys;
    }

    private void collect(Map<?, ?> map, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = prefix + e.getKey();
            keys.add(key);
            if (deep && e.getValue() instanceof Map<?, ?> child) collect(child, key + ".", true, keys);
        }
    }

    public String getString(String path) {
        Object def = fallback(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object value = own(path);
        return value != null && !(value instanceof Map) ? value.toString() : def;
    }

    public int getInt(String path) {
        return getInt(path, fallback(path) instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return own(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, fallback(path) instanceof Number n ? n.longValue() : 0L);
    }

    public long getLong(String path, long def) {
        return own(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, fallback(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    public double getDouble(String path, double def) {
        return own(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, fallback(path) instanceof Boolean b && b);
    }

    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean b ? b : def;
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
