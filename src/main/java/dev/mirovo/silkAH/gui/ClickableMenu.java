package dev.mirovo.silkAH.gui;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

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

    /** A named item carrying the action that onClick reads back. */
    static ItemStack button(Plugin plugin, Material m, Component name, String action) {
        ItemStack is = new ItemStack(m);
        ItemMeta im = is.getItemMeta();
        im.displayName(name);
        // The key is namespaced by this plugin and named "action". Menu click handlers read it
        // back with the same plugin and name, so renaming either side makes the buttons do
        // nothing.
        im.getPersistentDataContainer().set(new NamespacedKey(plugin, "action"), PersistentDataType.STRING, action);
        is.setItemMeta(im);
        return is;
    }
}
