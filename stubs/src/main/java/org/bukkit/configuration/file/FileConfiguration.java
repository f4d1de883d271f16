package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Paper API: top-level keys and their values. */
public class FileConfiguration {

    protected final Map<String, Object> values = new LinkedHashMap<>();

    public void set(String path, Object value) {
        // The path is stored as one flat key; Bukkit splits a dotted path into nested sections.
        values.put(path, value);
    }

    public String getString(String path, String def) {
        Object v = values.get(path);
        return v != null ? v.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return values.get(path) instanceof Number n ? n.doubleValue() : def;
    }
}
