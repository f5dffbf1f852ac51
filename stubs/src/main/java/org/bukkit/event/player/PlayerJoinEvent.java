// Stand-in for the Paper API's org.bukkit.event.player.PlayerJoinEvent (stubs/): only what SilkAH calls.
package org.bukkit.event.player;

import org.bukkit.entity.*;
import org.bukkit.event.*;

public class PlayerJoinEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public PlayerJoinEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
