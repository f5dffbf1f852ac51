// Stand-in for the Paper API's org.bukkit.event.inventory.InventoryType (stubs/): only the types SilkAH meets.
package org.bukkit.event.inventory;

public enum InventoryType { CHEST, PLAYER }
