// Stand-in for the Paper API's org.bukkit.event.Listener (stubs/).
package org.bukkit.event;

public interface Listener {}
