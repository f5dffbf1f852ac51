/*
 * Immutable set of search filters plus one of four sort orders; the boxed price bounds and
 * material may be null.
 */
package dev.mirovo.silkAH.model;

import org.bukkit.Material;

public record SearchState(String query, Double minPrice, Double maxPrice, Sort sort,
                          Material material,
                          String loreQuery, String enchantQuery, String seller) {
    public enum Sort { PRICE_ASC, PRICE_DESC, ENDING_SOON, NEWEST }
}
