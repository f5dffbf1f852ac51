// Stand-in for the Paper API's org.bukkit.event.player.AsyncPlayerChatEvent (stubs/): only what SilkAH calls.
package org.bukkit.event.player;

import org.bukkit.entity.*;
import org.bukkit.event.*;

public class AsyncPlayerChatEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    /**
     * Final here, whereas Bukkit's event lets handlers change it with setMessage.
     */
    private final String message;
    private boolean cancelled;

    public AsyncPlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public String getMessage() { return message; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
