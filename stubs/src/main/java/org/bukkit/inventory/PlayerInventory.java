// Stand-in for the Paper API's org.bukkit.inventory.PlayerInventory (stubs/): only what SilkAH calls.
package org.bukkit.inventory;

import java.util.*;

import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.event.inventory.*;

/** 36 slots: the hotbar 0-8, then 9-35; the main hand is slot 0. */
public class PlayerInventory extends Inventory {
    public PlayerInventory(HumanEntity holder) { super(InventoryType.PLAYER, holder, 36, "Inventory"); }

    public ItemStack getItemInMainHand() { return getItem(0) != null ? getItem(0) : new ItemStack(Material.AIR); }
    public void setItemInMainHand(ItemStack item) { setItem(0, item); }

    /** Tops up similar stacks to 64, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int slot = 0; slot < getSize() && left > 0; slot++) {
                ItemStack here = getItem(slot);
                if (here == null || !here.isSimilar(items[i])) continue;
                int moved = Math.max(0, Math.min(left, 64 - here.getAmount()));
                here.setAmount(here.getAmount() + moved);
                left -= moved;
            }
            for (int slot = 0; slot < getSize() && left > 0; slot++) {
                if (getItem(slot) != null) continue;
                setItem(slot, copy(items[i], Math.min(left, 64)));
                left -= getItem(slot).getAmount();
            }
            if (left > 0) leftover.put(i, copy(items[i], left));
        }
        return leftover;
    }

    private static ItemStack copy(ItemStack item, int amount) {
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }
}
