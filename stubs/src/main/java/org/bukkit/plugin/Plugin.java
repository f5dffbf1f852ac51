// Stand-in for the Paper API's org.bukkit.plugin.Plugin (stubs/): what SilkAH and the stand-in server call.
package org.bukkit.plugin;

import java.io.*;

import org.bukkit.*;

public interface Plugin {
    String getName();
    File getDataFolder();
    void saveResource(String resourcePath, boolean replace);
    Server getServer();
}
