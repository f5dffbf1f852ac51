// Stand-in for the Paper API's org.bukkit.event.inventory.InventoryClickEvent (stubs/): only what SilkAH calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.inventory.*;

/** A click on a raw slot of a view: the top inventory first, then the player's (9-35, then the hotbar 0-8). */
public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final HumanEntity who;
    private final Inventory top;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity who, Inventory top, int rawSlot, ClickType click) {
        this.who = who;
        this.top = top;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() { return who; }
    public Inventory getInventory() { return top; }
    /**
     * A negative raw slot, as for a click outside the window, gives the top inventory here, where
     * Paper's event gives null.
     */
    public Inventory getClickedInventory() { return rawSlot < top.getSize() ? top : who.getInventory(); }
    public int getRawSlot() { return rawSlot; }

    public ItemStack getCurrentItem() {
        int own = rawSlot - top.getSize();
        return own < 0 ? top.getItem(rawSlot) : who.getInventory().getItem(own < 27 ? own + 9 : own - 27);
    }

    public ClickType getClick() { return click; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
