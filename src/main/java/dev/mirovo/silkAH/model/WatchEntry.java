/*
 * Describes one watch: an optional material, optional inclusive price bounds, and optional text
 * filters on name, lore, enchantments and seller. Every field is final and a null field skips its
 * filter, so an entry with all nulls matches any listing that has an item. matches applies the
 * filters in order and returns false at the first that fails; text checks lower-case both sides
 * with Locale.ROOT and use substring matching.
 */
package dev.mirovo.silkAH.model;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class WatchEntry {
    private final Material key;
    private final Double minPrice;
    private final Double maxPrice;
    private final String nameQuery;
    private final String loreQuery;
    private final String enchantQuery;
    private final String seller;

    public WatchEntry(Material key, Double minPrice, Double maxPrice) {
        this(key, minPrice, maxPrice, null, null, null, null);
    }

    public WatchEntry(Material key, Double minPrice, Double maxPrice,
                      String nameQuery, String loreQuery, String enchantQuery, String seller) {
        this.key = key;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.nameQuery = emptyToNull(nameQuery);
        this.loreQuery = emptyToNull(loreQuery);
        this.enchantQuery = emptyToNull(enchantQuery);
        this.seller = emptyToNull(seller);
    }

    /**
     * Blank strings become null, so a whitespace-only query disables its filter rather than
     * requiring that whitespace in the text.
     */
    private String emptyToNull(String s) { return s == null || s.isBlank() ? null : s; }

    public Material getKey() { return key; }
    public Double getMinPrice() { return minPrice; }
    public Double getMaxPrice() { return maxPrice; }
    public String getNameQuery() { return nameQuery; }
    public String getLoreQuery() { return loreQuery; }
    public String getEnchantQuery() { return enchantQuery; }
    public String getSeller() { return seller; }

    public boolean matches(Listing listing) {
        if (listing == null) return false;
        if (listing.getItem() == null) return false;

        // material match
        if (key != null && listing.getItem().getType() != key) return false;

        // price bounds
        double price = listing.getPrice();
        // Bounds are inclusive: with min 10 and max 20, prices 10 and 20 both pass while 20.01
        // fails.
        if (minPrice != null && price < minPrice) return false;
        if (maxPrice != null && price > maxPrice) return false;

        // meta checks
        ItemMeta meta = listing.getItem().getItemMeta();
        Locale L = Locale.ROOT;

        // name query
        if (nameQuery != null) {
            // Without a display name this stays empty, so only the material name can match.
            String display = "";
            if (meta != null && meta.hasDisplayName()) {
                try {
                    display = PlainTextComponentSerializer.plainText().serialize(meta.displayName());
                } catch (Throwable ignored) {}
            }
            // fallback to material pretty name
            String pretty = listing.getItem().getType().name().replace('_', ' ');
            if (!display.toLowerCase(L).contains(nameQuery.toLowerCase(L)) && !pretty.toLowerCase(L).contains(nameQuery.toLowerCase(L))) {
                return false;
            }
        }

        // lore query
        if (loreQuery != null) {
            boolean ok = false;
            // Passes when any single lore line contains the query; a line whose serialization
            // throws counts as no match.
            if (meta != null && meta.lore() != null) {
                for (Component c : meta.lore()) {
                    try {
                        String plain = PlainTextComponentSerializer.plainText().serialize(c);
                        if (plain != null && plain.toLowerCase(L).contains(loreQuery.toLowerCase(L))) { ok = true; break; }
                    } catch (Throwable ignored) {}
                }
            }
            if (!ok) return false;
        }

        // enchant query
        if (enchantQuery != null) {
            if (meta == null || meta.getEnchants() == null || meta.getEnchants().isEmpty()) return false;
            // Spaces become underscores so "fire aspect" matches the key fire_aspect; the
            // namespaced form also lets "minecraft:sharp" match.
            String q = enchantQuery.toLowerCase(L).replace(" ", "_");
            boolean ok = false;
            for (Enchantment e : meta.getEnchants().keySet()) {
                String key = e.getKey().getKey().toLowerCase(L);
                String ns = e.getKey().getNamespace().toLowerCase(L);
                if (key.contains(q) || (ns + ":" + key).contains(q)) { ok = true; break; }
            }
            if (!ok) return false;
        }

        // seller filter (name contains or uuid prefix)
        if (seller != null) {
            // getName can be null for an unknown player, leaving only the UUID-prefix check; for
            // example "3f2a" matches any seller whose UUID string starts with 3f2a.
            String name = Bukkit.getOfflinePlayer(listing.getSeller()).getName();
            String idStr = listing.getSeller().toString();
            String s = seller.toLowerCase(L);
            if ((name == null || !name.toLowerCase(L).contains(s)) && !idStr.toLowerCase(L).startsWith(s)) {
                return false;
            }
        }

        return true;
    }
}
