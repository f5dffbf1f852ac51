/*
 * Reads listing limit groups from limits.yml (slots, default and allowed durations, tax percent).
 * It answers per-player limits using the first group, in file order, whose permission the player
 * holds. A default group of 10 slots, 24 h, 5% tax and a 1 to 48 h range is added if the file
 * lacks one. That default applies to players matching no group and to offline sellers.
 */
package dev.mirovo.silkAH.manager;

import dev.mirovo.silkAH.model.Listing;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class LimitManager {

    private final Plugin plugin;
    /**
     * Keys are lower-cased and kept in YAML order, which sets the priority resolveGroup uses; keys
     * differing only in case collapse to the later one.
     */
    private final Map<String, GroupRule> groups = new LinkedHashMap<>();
    private String defaultGroup = "default";

    public LimitManager(Plugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        groups.clear();
        File file = new File(plugin.getDataFolder(), "limits.yml");
        if (!file.exists()) {
            plugin.saveResource("limits.yml", false);
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection sec = yml.getConfigurationSection("groups");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                int slots = sec.getInt(key + ".slots", 10);
                int duration = sec.getInt(key + ".duration_hours", 24);
                double taxPercent = sec.getDouble(key + ".tax_percent", 5d);
                // Minimum duration is held to at least 1 hour here and again in
                // getMinDurationHours.
                int minDur = Math.max(1, sec.getInt(key + ".min_duration_hours", 1));
                int maxDur = sec.getInt(key + ".max_duration_hours", 48);
                groups.put(key.toLowerCase(), new GroupRule(slots, duration, taxPercent, minDur, maxDur));
            }
        }
        groups.putIfAbsent("default", new GroupRule(10, 24, 5d, 1, 48));
        defaultGroup = "default";
    }

    public int getMaxSlots(Player player) {
        return getRule(player).slots;
    }

    public int getDefaultDurationHours(Player player) {
        return getRule(player).durationHours;
    }

    /**
     * Resolve the tax percent (0-100) for a seller UUID using their current rule.
     */
    public double getTaxPercentForSeller(UUID seller) {
        // Permissions can only be checked for an online player, so an offline seller is taxed at
        // the default group's rate whatever group they belong to.
        Player p = plugin.getServer().getPlayer(seller);
        if (p == null) {
            // Fallback to default group when offline
            return groups.get(defaultGroup).taxPercent;
        }
        return getRule(p).taxPercent;
    }

    public double getTaxRate(Player player, Listing listing) {
        // Converts percent to a fraction, e.g. tax_percent 5 gives 0.05.
        return getRule(player).taxPercent / 100.0;
    }

    public boolean canListHighValue(Player player, ItemStack item) {
        // No extra restrictions by default
        return true;
    }

    private GroupRule getRule(Player player) {
        String group = resolveGroup(player);
        return groups.getOrDefault(group, groups.get(defaultGroup));
    }

    private String resolveGroup(Player player) {
        // First group whose permission the player holds wins
        for (String key : groups.keySet()) {
            // Either silkah.group.<key> or silkah.limit.<key> grants a group; a player with
            // silkah.group.vip gets the vip rule unless an earlier-listed group also matches.
            if (player.hasPermission("silkah.group." + key) || player.hasPermission("silkah.limit." + key)) {
                return key;
            }
        }
        return defaultGroup;
    }

    private record GroupRule(int slots, int durationHours, double taxPercent, int minDurationHours, int maxDurationHours) {}

    public int getMinDurationHours(Player player) {
        return Math.max(1, getRule(player).minDurationHours);
    }

    public int getMaxDurationHours(Player player) {
        int max = getRule(player).maxDurationHours;
        // A max_duration_hours of 0 or less falls back to the group's default duration, e.g.
        // duration_hours 24 with max 0 gives 24.
        return max <= 0 ? getRule(player).durationHours : max;
    }
}
