// Stand-in for the Paper API's org.bukkit.inventory.meta.ItemMeta (stubs/): what SilkAH and the stand-in server call.
package org.bukkit.inventory.meta;

import java.util.*;

import net.kyori.adventure.text.*;
import net.kyori.adventure.text.serializer.plain.*;

import org.bukkit.enchantments.*;
import org.bukkit.persistence.*;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private PersistentDataContainer data = new PersistentDataContainer();

    /** Null when none. */
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public boolean hasDisplayName() { return displayName != null; }
    /** Plain text, "" when none. */
    public String getDisplayName() { return displayName == null ? "" : PlainTextComponentSerializer.plainText().serialize(displayName); }

    /** A copy, null when none. */
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<Component> lines) { lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines); }

    public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(enchants)); }

    /**
     * Ignores ignoreLevelRestriction and stores any level, where Paper, given false, refuses a
     * level outside the enchantment's range and returns false.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = data.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.enchants.equals(enchants) && m.data.equals(data);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, enchants, data); }
}
