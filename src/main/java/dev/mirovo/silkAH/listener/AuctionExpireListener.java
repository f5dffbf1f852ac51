/*
 * Handles no events itself; constructing it starts a repeating task that sweeps expired listings.
 */
package dev.mirovo.silkAH.listener;

import dev.mirovo.silkAH.SilkAH;

import org.bukkit.event.Listener;

public class AuctionExpireListener implements Listener {
    private final SilkAH plugin;

    public AuctionExpireListener(SilkAH plugin) {
        this.plugin = plugin;
        int interval = plugin.getConfig().getInt("listing.sweep-interval-seconds", 60);
        // Delays are in ticks: first sweep after 200, then every 20 times the interval, e.g. 60
        // seconds gives 1200.
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (plugin.getListingManager() != null) {
                plugin.getListingManager().sweepExpired();
            }
        }, 200L, 20L * interval);
    }
}
