package dev.mirovo.silkAH.integration;

import dev.mirovo.silkAH.SilkAH;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;

/**
 * Entry points for PlaceholderAPI integration. No-ops when PAPI isn't present.
 */
public final class PlaceholderHook {
    private PlaceholderHook() {}

    /**
     * Optional early init hook. No hard dependency on PlaceholderAPI.
     */
    public static void init(SilkAH plugin) {
        // No-op. PAPI is optional; register via register(plugin) when present.
    }

    /**
     * Registers the SilkAH placeholder expansion if PlaceholderAPI is available.
     */
    public static void register(SilkAH plugin) {
        // A missing PlaceholderAPI gives null, which also fails instanceof. So without the plugin
        // this returns before the expansion is created or registered.
        if (!(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin)) {
            return;
        }
        new SilkAHPlaceholders(plugin).register();
        plugin.getLogger().info("Registered SilkAH placeholders.");
    }
}
