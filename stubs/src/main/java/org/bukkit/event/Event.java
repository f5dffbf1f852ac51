// Stand-in for the Paper API's org.bukkit.event.Event (stubs/).
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
