/*
 * Exposes auction-house figures to PlaceholderAPI under the silkah identifier: the count of active
 * listings plus a player's reputation score and sale counters, each worked out fresh on every
 * request.
 */
package dev.mirovo.silkAH.integration;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.manager.ReputationManager;
import dev.mirovo.silkAH.util.Text;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class SilkAHPlaceholders extends PlaceholderExpansion {
    private final SilkAH plugin;

    public SilkAHPlaceholders(SilkAH plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "silkah";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Checked before the null-player test because the listing count does not depend on a
        // player, so it still resolves when none is given.
        if (params.equalsIgnoreCase("listings_count")) {
            return String.valueOf(plugin.getListingManager().getActiveListings().size());
        }
        // Every remaining placeholder needs a player; returning null leaves the request
        // unanswered, as the final return does for unknown params.
        if (player == null) return null;
        ReputationManager rm = plugin.getReputationManager();
        if (params.equalsIgnoreCase("rep_score")) {
            // Only the score goes through Text.rep; the three counters below are printed as raw
            // numbers.
            return Text.rep(rm.score(player.getUniqueId()));
        }
        if (params.equalsIgnoreCase("rep_success")) {
            return String.valueOf(rm.getStats(player.getUniqueId()).successfulSales);
        }
        if (params.equalsIgnoreCase("rep_cancelled")) {
            return String.valueOf(rm.getStats(player.getUniqueId()).cancelledSales);
        }
        if (params.equalsIgnoreCase("rep_expired")) {
            return String.valueOf(rm.getStats(player.getUniqueId()).expiredSales);
        }
        return null;
    }
}
