// Stand-in for the Paper API's org.bukkit.entity.Player (stubs/): only what SilkAH calls.
package org.bukkit.entity;

import net.kyori.adventure.text.*;

import org.bukkit.*;
import org.bukkit.command.*;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void sendActionBar(Component message);
    void playSound(Location location, Sound sound, float volume, float pitch);
    Location getLocation();
    World getWorld();
    /** Runs "/" + command as if the player typed it; false when no such command. */
    boolean performCommand(String command);
}
