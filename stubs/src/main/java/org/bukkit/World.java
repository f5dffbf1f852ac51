// Stand-in for the Paper API's org.bukkit.World (stubs/): only what SilkAH calls.
package org.bukkit;

import org.bukkit.inventory.*;

public interface World {
    /** Bukkit returns the dropped Item entity; SilkAH never uses it. */
    void dropItemNaturally(Location location, ItemStack item);
}
