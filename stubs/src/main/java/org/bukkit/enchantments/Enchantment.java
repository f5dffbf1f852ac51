// Stand-in for the Paper API's org.bukkit.enchantments.Enchantment (stubs/): what SilkAH and the stand-in server call.
package org.bukkit.enchantments;

import java.util.*;
import java.util.concurrent.*;

import org.bukkit.*;

/** One instance per key; any key is accepted. */
public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new ConcurrentHashMap<>();
    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) { this.key = key; }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.computeIfAbsent(key, Enchantment::new);
    }

    public NamespacedKey getKey() { return key; }
}
