// Stand-in for the Paper API's org.bukkit.entity.HumanEntity (stubs/): only what SilkAH calls.
package org.bukkit.entity;

import org.bukkit.inventory.*;

public interface HumanEntity extends InventoryHolder {
    String getName();
    @Override PlayerInventory getInventory();
    Inventory getEnderChest();
    /** Bukkit returns the InventoryView; SilkAH never uses it. */
    void openInventory(Inventory inventory);
    void closeInventory();
}
