// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion (stubs/): only what SilkAH calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.*;

import org.bukkit.*;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    /** The value of %identifier_params%, or null when the expansion has none. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Registers with the PlaceholderAPI plug-in; false when there is none. */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi && papi.register(this);
    }
}
