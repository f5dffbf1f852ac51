/*
 * Builds a 27-slot confirmation inventory for one listing and handles the clicks made in it. open
 * places a copy of the listed item in slot 13 with price, seller and time-left lore, with a
 * confirm button at slot 11 and a cancel button at slot 15, each tagged with an "action" and a
 * "listing-id" in its persistent data. The MenuHolder created with the inventory carries the
 * browse page, category, my-listings flag and search state, so every outcome of onClick (purchase,
 * failure or cancel) reopens SlimViewMenu with those same values. The purchase itself is handed to
 * the listing manager.
 */
package dev.mirovo.silkAH.gui;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.model.Listing;
import dev.mirovo.silkAH.model.SearchState;
import dev.mirovo.silkAH.util.Text;

import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The confirmation dialog shown to a player before they make a purchase.
 * It displays the details of the item being purchased and asks for final confirmation.
 */
public class ConfirmBuyMenu {

    private final SilkAH plugin;

    /**
     * The {@link ClickableMenu} for the confirmation GUI.
     * Stores state to allow returning to the correct previous menu state.
     */
    public static class MenuHolder implements ClickableMenu {
        private final SilkAH plugin;
        /**
         * These previous-view values are never read inside this menu except to pass them unchanged
         * to SlimViewMenu.open, which lands the player back on the page, category, filter and
         * search they came from.
         */
        private final int prevPage;
        private final String prevCategory;
        private final boolean prevMyOnly;
        /**
         * The listing id as a string, used when the clicked button carries no listing-id tag of
         * its own.
         */
        private final String listingId;
        private final SearchState search;

        public MenuHolder(SilkAH plugin, int prevPage, String prevCategory, boolean prevMyOnly, String listingId, SearchState search) {
            this.plugin = plugin;
            this.prevPage = prevPage;
            this.prevCategory = prevCategory;
            this.prevMyOnly = prevMyOnly;
            this.listingId = listingId;
            this.search = search;
        }

        public int getPrevPage() { return prevPage; }
        public String getPrevCategory() { return prevCategory; }
        public boolean isPrevMyOnly() { return prevMyOnly; }
        public String getListingId() { return listingId; }
        public SearchState getSearch() { return search; }

        @Override
        public Inventory getInventory() { return null; }

        @Override
        public void onClick(InventoryClickEvent event) {
            // Non-player clickers are ignored, and an item without meta cannot carry the action
            // tag.
            if (!(event.getWhoClicked() instanceof Player p)) return;
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) return;
            PersistentDataContainer pdc = clicked.getItemMeta().getPersistentDataContainer();
            String action = pdc.get(new NamespacedKey(plugin, "action"), PersistentDataType.STRING);
            String idStr = pdc.get(new NamespacedKey(plugin, "listing-id"), PersistentDataType.STRING);
            // Clicking the centre display item reaches this return: it has a listing-id tag but no
            // action.
            if (action == null) return;

            if ("confirm".equalsIgnoreCase(action)) {
                // Any exception, whether a malformed id from UUID.fromString or one thrown by
                // buyListing, lands in the catch, which sends confirm.error and still returns the
                // player to browsing.
                try {
                    // The button's own listing-id tag is preferred, with the holder's id as
                    // fallback; open writes the same id to both, so they normally agree.
                    UUID id = UUID.fromString(idStr != null ? idStr : this.listingId);
                    plugin.getListingManager().buyListing(p, id);
                    p.closeInventory();
                    // After purchase, return to the browse/search screen.
                    new SlimViewMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search);
                } catch (Exception ex) {
                    p.sendMessage(plugin.getMessages().msg("confirm.error"));
                    p.closeInventory();
                    // Return to browse/search on error.
                    new SlimViewMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search);
                }
            } else if ("cancel".equalsIgnoreCase(action)) {
                // Cancel does not buy anything; it only reports and reopens the browse view.
                p.sendMessage(plugin.getMessages().msg("confirm.cancelled"));
                // Return to browse/search on cancel.
                new SlimViewMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search);
            }
        }
    }

    public ConfirmBuyMenu(SilkAH plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the confirmation menu for a specific listing.
     *
     * @param player       The player making the purchase.
     * @param listing      The listing to purchase.
     * @param prevPage     The page to return to afterwards.
     * @param prevCategory The category to return to afterwards.
     * @param prevMyOnly   The 'my listings' filter state to return to afterwards.
     * @param search       The search state to return to afterwards.
     */
    public void open(Player player, Listing listing, int prevPage, String prevCategory, boolean prevMyOnly, SearchState search) {
        // Three rows of nine; slot 13 is the middle of the centre row, with the buttons two slots
        // either side at 11 and 15.
        int size = 27;
        String title = plugin.getMessages().guiTitle("title-confirm-buy");
        Inventory inv = Bukkit.createInventory(new MenuHolder(plugin, prevPage, prevCategory, prevMyOnly, listing.getId().toString(), search), size, title);

        // Cloned so the lore and tag added below change only the display copy, not the listing's
        // stored item.
        ItemStack display = listing.getItem().clone();
        ItemMeta meta = display.getItemMeta();
        double price = listing.getPrice();
        String sellerName = Bukkit.getOfflinePlayer(listing.getSeller()).getName();
        // getName returns null for a player the server has no name for, so the seller is then
        // shown by a shortened UUID.
        String displaySeller = (sellerName == null) ? shortUuid(listing.getSeller()) : sellerName;
        meta.lore(plugin.getMessages().guiLore("item-confirm-lore", Map.of(
                "price", Text.money(price),
                "seller", displaySeller,
                "time", formatTimeLeft(listing.getExpiresAt()))));
        // Tags the display item with the id; without an action tag, clicking it does nothing in
        // onClick.
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "listing-id"), PersistentDataType.STRING, listing.getId().toString());
        display.setItemMeta(meta);
        inv.setItem(13, display);

        inv.setItem(11, action(Material.LIME_CONCRETE, plugin.getMessages().guiLabel("label-confirm"), "confirm", listing.getId().toString()));
        inv.setItem(15, action(Material.RED_CONCRETE, plugin.getMessages().guiLabel("label-cancel"), "cancel", listing.getId().toString()));

        player.openInventory(inv);
    }

    /**
     * Like ClickableMenu.button, but also writes the listing-id tag that onClick prefers over the
     * holder's id.
     */
    private ItemStack action(Material mat, Component name, String action, String listingId) {
        ItemStack is = new ItemStack(mat);
        ItemMeta im = is.getItemMeta();
        im.displayName(name);
        PersistentDataContainer pdc = im.getPersistentDataContainer();
        pdc.set(new NamespacedKey(plugin, "action"), PersistentDataType.STRING, action);
        pdc.set(new NamespacedKey(plugin, "listing-id"), PersistentDataType.STRING, listingId);
        is.setItemMeta(im);
        return is;
    }

    /**
     * Returns the text before the first dash, which for a standard UUID string is its first eight
     * hex digits; with no dash after index 0 the whole string is returned.
     */
    private String shortUuid(UUID id) { String s = id.toString(); int dash = s.indexOf('-'); return dash > 0 ? s.substring(0, dash) : s; }

    /**
     * Clamps past expiry to zero, so an expired listing shows "0s". Example: 3,725,000 ms gives
     * 3725 s, which is 1 h, 2 m, 5 s and prints "1h 2m" with the seconds dropped; 125,000 ms
     * prints "2m 5s".
     */
    private String formatTimeLeft(long expiresAt) {
        long now = System.currentTimeMillis();
        long ms = Math.max(0, expiresAt - now);
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) return hours + "h " + minutes + "m"; 
        if (minutes > 0) return minutes + "m " + seconds + "s"; 
        return seconds + "s";
    }
}
