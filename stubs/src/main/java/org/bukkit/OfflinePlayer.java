// Stand-in for the Paper API's org.bukkit.OfflinePlayer (stubs/): only what SilkAH calls.
package org.bukkit;

import java.util.*;

public interface OfflinePlayer {
    UUID getUniqueId();
    /** Null when the server never saw a player with this id. */
    String getName();
}
