/*
 * A click reaches onAction only when a player clicked an item whose meta carries a string under
 * the plugin's action key; anything else is ignored. Subclasses return to the Slim view by
 * rebuilding it from the state saved at construction.
 */
package dev.mirovo.silkAH.gui;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.model.SearchState;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * The holder of a menu opened from the Slim view: keeps the page, category, my-only flag and search
 * to go back to, and hands the action of a clicked button to {@link #onAction}.
 */
public abstract class SubMenuHolder implements ClickableMenu {
    protected final SilkAH plugin;
    protected final int prevPage;
    protected final String prevCategory;
    protected final boolean prevMyOnly;
    protected final SearchState search;

    protected SubMenuHolder(SilkAH plugin, int prevPage, String prevCategory, boolean prevMyOnly, SearchState search) {
        this.plugin = plugin; this.prevPage = prevPage; this.prevCategory = prevCategory; this.prevMyOnly = prevMyOnly; this.search = search;
    }

    public int getPrevPage() { return prevPage; }
    public String getPrevCategory() { return prevCategory; }
    public boolean isPrevMyOnly() { return prevMyOnly; }
    public SearchState getSearch() { return search; }

    @Override public Inventory getInventory() { return null; }

    @Override
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;
        ItemStack clicked = event.getCurrentItem();
        // Empty slots and items without meta carry no action.
        if (clicked == null || !clicked.hasItemMeta()) return;
        // The key is this plugin's namespace with the key action; button items must be tagged with
        // the same key, or their clicks are dropped.
        String action = clicked.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "action"), PersistentDataType.STRING);
        if (action != null) onAction(p, action);
    }

    protected abstract void onAction(Player p, String action);

    /**
     * Opens a new SlimViewMenu rather than reopening an old inventory, using the values given at
     * construction.
     */
    protected void backToSlimView(Player p) {
        new SlimViewMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search);
    }
}
