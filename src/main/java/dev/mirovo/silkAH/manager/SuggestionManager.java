/*
 * Ranks materials by combining counts from two sources: live auction listings and the inventories
 * plus ender chests of online players. topSuggestions asks each provider for a material-to-count
 * map, sums them into one map, and returns the materials with the highest totals. Both providers
 * read the listing manager or the server's player list at call time, so results reflect the moment
 * of the call.
 */
package dev.mirovo.silkAH.manager;

import dev.mirovo.silkAH.SilkAH;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;

public class SuggestionManager {
    private final SilkAH plugin;
    /**
     * Providers run in this order; one that throws or returns null adds nothing, and the others
     * still count.
     */
    private final List<Provider> providers = new ArrayList<>();

    public SuggestionManager(SilkAH plugin) {
        this.plugin = plugin;
        providers.add(new ActiveListingsProvider());
        providers.add(new OnlineInventoriesProvider());
    }

    /**
     * Example: two DIAMOND listings give 2 and a player holding 64 diamonds gives 64, so DIAMOND
     * totals 66. Equal totals come out in HashMap order, a negative limit makes Stream.limit
     * throw, and the list from toList cannot be modified.
     */
    public List<Material> topSuggestions(int limit) {
        Map<Material,Integer> counts = new HashMap<>();
        for (Provider p : providers) {
            try {
                Map<Material,Integer> c = p.scan();
                if (c == null) continue;
                for (var e : c.entrySet()) counts.merge(e.getKey(), e.getValue(), Integer::sum);
            } catch (Throwable ignored) {}
        }
        return counts.entrySet().stream()
                .sorted((a,b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(limit)
                .map(Map.Entry::getKey)
                .toList();
    }

    public interface Provider {
        Map<Material,Integer> scan();
    }

    private class ActiveListingsProvider implements Provider {
        @Override public Map<Material, Integer> scan() {
            Map<Material,Integer> c = new HashMap<>();
            for (var l : plugin.getListingManager().getActiveListings()) {
                // Each listing adds 1 whatever its stack size; listings with no item or an AIR
                // item are skipped.
                var m = l.getItem() == null ? null : l.getItem().getType();
                if (m == null || m == Material.AIR) continue;
                c.merge(m, 1, Integer::sum);
            }
            return c;
        }
    }

    private class OnlineInventoriesProvider implements Provider {
        @Override public Map<Material, Integer> scan() {
            Map<Material,Integer> c = new HashMap<>();
            Bukkit.getOnlinePlayers().forEach(p -> {
                // Here each stack adds its amount, so one stack of 64 weighs as much as 64
                // listings.
                Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull)
                        .forEach(is -> c.merge(is.getType(), is.getAmount(), Integer::sum));
                Arrays.stream(p.getEnderChest().getContents()).filter(Objects::nonNull)
                        .forEach(is -> c.merge(is.getType(), is.getAmount(), Integer::sum));
            });
            return c;
        }
    }
}
