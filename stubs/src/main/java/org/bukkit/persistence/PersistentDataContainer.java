// Stand-in for the Paper API's org.bukkit.persistence.PersistentDataContainer (stubs/): only what SilkAH and ItemStack call.
package org.bukkit.persistence;

import java.util.*;

import org.bukkit.*;

public class PersistentDataContainer implements Cloneable {
    private Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Stores the complex value as is, where Bukkit stores it converted by toPrimitive.
        values.put(Objects.requireNonNull(key), type.getComplexType().cast(Objects.requireNonNull(value)));
    }

    /** Null when the key is missing or holds another type. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A stored value of another type gives null here, unlike Bukkit, which throws
        // IllegalArgumentException.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public Set<NamespacedKey> getKeys() { return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet())); }

    @Override public PersistentDataContainer clone() {
        try {
            PersistentDataContainer copy = (PersistentDataContainer) super.clone();
            copy.values = new LinkedHashMap<>(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
