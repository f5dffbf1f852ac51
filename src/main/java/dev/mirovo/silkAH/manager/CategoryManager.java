/*
 * Loads item categories from categories.yml, copying the bundled default into the data folder
 * first if it is absent. It keeps them keyed by lower-cased key in file order. Each category
 * carries a display name, an icon and a material set. reload rebuilds the map, and getByKey looks
 * keys up case-insensitively.
 */
package dev.mirovo.silkAH.manager;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class CategoryManager {
    public static final class Category {
        private final String key;
        private final String name;
        private final Material icon;
        private final Set<Material> materials;
        public Category(String key, String name, Material icon, Set<Material> materials) {
            this.key = key; this.name = name; this.icon = icon; this.materials = Collections.unmodifiableSet(materials);
        }
        public String getKey() { return key; }
        public String getName() { return name; }
        public Material getIcon() { return icon; }
        public Set<Material> getMaterials() { return materials; }
        /**
         * An empty material set matches every material, so a category with no materials list, or
         * whose entries all fail to parse, acts as a catch-all.
         */
        public boolean contains(Material m) { return materials.isEmpty() || materials.contains(m); }
    }

    private final Plugin plugin;
    /**
     * LinkedHashMap keeps the YAML order, so getAll returns categories as they are written in the
     * file.
     */
    private final Map<String, Category> categories = new LinkedHashMap<>();

    public CategoryManager(Plugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Clearing first makes removed categories disappear on reload; a missing categories
        // section leaves the manager empty.
        categories.clear();
        File file = new File(plugin.getDataFolder(), "categories.yml");
        if (!file.exists()) {
            plugin.saveResource("categories.yml", false);
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection sec = yml.getConfigurationSection("categories");
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            String name = sec.getString(key + ".name", key);
            String iconName = sec.getString(key + ".icon", "CHEST");
            Material icon;
            // An unknown icon name falls back to CHEST instead of aborting the load.
            try { icon = Material.valueOf(iconName.toUpperCase(Locale.ROOT)); } catch (Exception e) { icon = Material.CHEST; }
            List<String> mats = sec.getStringList(key + ".materials");
            Set<Material> materials = new HashSet<>();
            for (String m : mats) {
                // Unrecognised material names are skipped one at a time, so a typo drops only that
                // entry.
                try { materials.add(Material.valueOf(m.toUpperCase(Locale.ROOT))); } catch (Exception ignored) {}
            }
            categories.put(key.toLowerCase(Locale.ROOT), new Category(key.toLowerCase(Locale.ROOT), name, icon, materials));
        }
    }

    public Collection<Category> getAll() { return categories.values(); }
    public Category getByKey(String key) { return key == null ? null : categories.get(key.toLowerCase(Locale.ROOT)); }
}
