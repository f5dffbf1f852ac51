// Stand-in for the Paper API's org.bukkit.inventory.meta.SkullMeta (stubs/): only what SilkAH calls.
package org.bukkit.inventory.meta;

import java.util.*;

import org.bukkit.*;

public class SkullMeta extends ItemMeta {
    private UUID owner;

    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player == null ? null : player.getUniqueId();
        return true;
    }
}
