// Stand-in for the Paper API's org.bukkit.inventory.Inventory (stubs/): what SilkAH and the stand-in server call.
package org.bukkit.inventory;

import org.bukkit.*;
import org.bukkit.event.inventory.*;

public class Inventory {
    private final InventoryType type;
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryType type, InventoryHolder holder, int size, String title) {
        this.type = type;
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryType getType() { return type; }
    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    /** Shown when the inventory opens (Bukkit keeps it in the view). */
    public String getTitle() { return title; }

    /** Keeps a copy; null or AIR empties the slot. */
    public void setItem(int index, ItemStack item) { items[index] = item == null || item.getType() == Material.AIR ? null : item.clone(); }
    /** The stack in the slot itself, or null. */
    public ItemStack getItem(int index) { return items[index]; }
    public ItemStack[] getContents() { return items.clone(); }
}
