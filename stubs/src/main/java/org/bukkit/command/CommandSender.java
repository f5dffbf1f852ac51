// Stand-in for the Paper API's org.bukkit.command.CommandSender (stubs/): only what SilkAH calls.
package org.bukkit.command;

import net.kyori.adventure.text.*;

public interface CommandSender {
    void sendMessage(Component message);
    boolean hasPermission(String name);
    String getName();
}
