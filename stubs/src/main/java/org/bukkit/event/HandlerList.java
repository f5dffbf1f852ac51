// Stand-in for the Paper API's org.bukkit.event.HandlerList (stubs/): events keep one; the PluginManager dispatches by reflection.
package org.bukkit.event;

public class HandlerList {}
