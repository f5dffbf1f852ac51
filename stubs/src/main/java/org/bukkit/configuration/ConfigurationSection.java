// Stand-in for the Paper API's org.bukkit.configuration.ConfigurationSection (stubs/): only what SilkAH calls.
package org.bukkit.configuration;

import java.util.*;

/**
 * Nested sections under dotted paths, in file order. get(path) and the getters without a default
 * also look at a FileConfiguration's defaults; those with a default value do not, as in Bukkit.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The value (a ConfigurationSection for a section), or null. */
    public Object get(String path) { return find(path); }

    private Object find(String path) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.values.get(keys[i]) instanceof ConfigurationSection next)) return null;
            section = next;
        }
        return section.values.get(keys[keys.length - 1]);
    }

    /** Makes the sections on the way; null removes the value; a Map becomes a section. */
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.values.get(keys[i]) instanceof ConfigurationSection)) {
                if (value == null) return;
                section.values.put(keys[i], new ConfigurationSection());
            }
            section = (ConfigurationSection) section.values.get(keys[i]);
        }
        if (value == null) section.values.remove(keys[keys.length - 1]);
        else section.values.put(keys[keys.length - 1], value instanceof Map<?, ?> map ? fromMap(new ConfigurationSection(), map) : value);
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
    public String getString(String path) { return text(get(path), null); }
    public String getString(String path, String def) { return text(find(path), def); }
    public boolean getBoolean(String path, boolean def) { return find(path) instanceof Boolean b ? b : def; }
    public int getInt(String path, int def) { return find(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path, double def) { return find(path) instanceof Number n ? n.doubleValue() : def; }

    /** Empty when missing or not a list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) list.stream().map(o -> text(o, null)).filter(Objects::nonNull).forEach(out::add);
        return out;
    }

    private static String text(Object value, String def) {
        return value instanceof String || value instanceof Number || value instanceof Boolean ? String.valueOf(value) : def;
    }

    /** deep: every path below, sections included. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection s) s.getKeys(true).forEach(k -> keys.add(key + "." + k));
        });
        return keys;
    }

    protected static ConfigurationSection fromMap(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((k, v) -> section.values.put(String.valueOf(k), v instanceof Map<?, ?> m ? fromMap(new ConfigurationSection(), m) : v));
        return section;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return map;
    }
}
