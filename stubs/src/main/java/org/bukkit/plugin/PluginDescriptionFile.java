// Stand-in for the Paper API's org.bukkit.plugin.PluginDescriptionFile (stubs/): what SilkAH and the stand-in server call.
package org.bukkit.plugin;

import java.io.*;
import java.util.*;

import org.yaml.snakeyaml.*;

/** What plugin.yml says. */
public final class PluginDescriptionFile {
    private final Map<?, ?> yml;

    public PluginDescriptionFile(String name, String version, String main) {
        yml = Map.of("name", name, "version", version, "main", main);
    }

    public PluginDescriptionFile(InputStream in) {
        yml = new Yaml().load(in);
        if (yml == null || yml.get("name") == null || yml.get("version") == null || yml.get("main") == null) {
            // Bukkit's constructor throws the checked InvalidDescriptionException and also checks
            // the name's characters, while this stub only needs the three keys and throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
    }

    public String getName() { return String.valueOf(yml.get("name")); }
    public String getVersion() { return String.valueOf(yml.get("version")); }
    public String getMain() { return String.valueOf(yml.get("main")); }
    public String getWebsite() { return yml.get("website") == null ? null : String.valueOf(yml.get("website")); }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yml.get("author") != null) authors.add(String.valueOf(yml.get("author")));
        if (yml.get("authors") instanceof List<?> list) list.forEach(a -> authors.add(String.valueOf(a)));
        return authors;
    }

    public Map<String, Map<String, Object>> getCommands() { return sections("commands"); }

    /** Permission name (lower case) to its section (default: true, op or false). */
    public Map<String, Map<String, Object>> getPermissionSections() { return sections("permissions"); }

    private Map<String, Map<String, Object>> sections(String key) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (yml.get(key) instanceof Map<?, ?> map) map.forEach((name, value) -> {
            Map<String, Object> section = new LinkedHashMap<>();
            if (value instanceof Map<?, ?> m) m.forEach((k, v) -> section.put(String.valueOf(k), v));
            out.put(key.equals("permissions") ? String.valueOf(name).toLowerCase(Locale.ROOT) : String.valueOf(name), section);
        });
        return out;
    }
}
