// Stand-in for the Paper API's org.bukkit.inventory.InventoryHolder (stubs/): only what SilkAH calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
