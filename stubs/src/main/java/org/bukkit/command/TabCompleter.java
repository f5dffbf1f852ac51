// Stand-in for the Paper API's org.bukkit.command.TabCompleter (stubs/).
package org.bukkit.command;

import java.util.*;

public interface TabCompleter {
    /** Null: the names of the online players. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
