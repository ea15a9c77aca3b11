// Stand-in for the Paper server API (not Paper's code): an in-memory configuration section. Paths
// use '.' between keys; nested maps are sections, keys keep their insertion order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    /** With deep, every path below this section, sections included, mapped to its value. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            result.put(key, value);
            if (deep && value instanceof ConfigurationSection section) {
                section.getValues(true).forEach((path, inner) -> result.put(key + "." + path, inner));
            }
        });
        return result;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        // An empty path looks up the key "" here, where Bukkit's MemorySection returns the section
        // itself.
        if (dot < 0) return values.get(path);
        ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
        return section == null ? null : section.get(path.substring(dot + 1));
    }

    /** A null value removes the path. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path); else values.put(path, value);
            return;
        }
        ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
        if (section == null) {
            if (value == null) return;
            section = createSection(path.substring(0, dot));
        }
        section.set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection section ? section : null; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String fallback) { Object value = get(path); return value == null ? fallback : value.toString(); }
    public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean value ? value : fallback; }
    public int getInt(String path, int fallback) { return get(path) instanceof Number value ? value.intValue() : fallback; }
    public long getLong(String path, long fallback) { return get(path) instanceof Number value ? value.longValue() : fallback; }
    public double getDouble(String path) { return get(path) instanceof Number value ? value.doubleValue() : 0; }

    /** Strings, numbers and booleans of the list at path, as text; anything else in it is left out. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Any Number is kept and a Character left out, whereas Bukkit keeps strings and
            // primitive wrappers, so it also keeps a Character and drops other Number types.
            for (Object value : list) if (value instanceof String || value instanceof Number || value instanceof Boolean) result.add(String.valueOf(value));
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) if (value instanceof Map<?, ?> map) result.add(map);
        }
        return result;
    }

    /** Fills this section from plain maps, turning nested maps into sections. */
    protected void load(Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> inner) createSection(String.valueOf(key)).load(inner);
            else set(String.valueOf(key), value);
        });
    }

    /** This section as plain maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> result.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return result;
    }

    protected void clear() {
        values.clear();
    }
}
