package dev.mirovo.silkAH.gui;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * A contract for GUIs that handle their own clicks.
 * The menu itself (the InventoryHolder) holds the state needed to react.
 */
public interface ClickableMenu extends InventoryHolder {
    /**
     * Handles a click in this menu.
     * Implementations are responsible for checking if the click is valid for them.
     * @param event The raw inventory click event.
     */
    void onClick(InventoryClickEvent event);
}
