/*
 * Shows a 27-slot detail view of one listing with Buy, Watch/Unwatch and Back buttons, and routes
 * their clicks. open copies the listing item into slot 13 with price, seller, reputation and
 * time-left lore; the display item and every button carry the listing id, and the buttons also
 * carry an "inspect:" action. onClick looks the listing up again by id at click time, so a listing
 * that can no longer be found makes Buy and Watch do nothing. Buy hands off to ConfirmBuyMenu and
 * Back to SlimViewMenu, both with the holder's saved page, category, filter and search state.
 */
package dev.mirovo.silkAH.gui;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.model.Listing;
import dev.mirovo.silkAH.model.SearchState;
import dev.mirovo.silkAH.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
 * Inspect menu for a selected listing: Buy, Watch/Unwatch, Back.
 */
public class InspectMenu {
    private final SilkAH plugin;

    public InspectMenu(SilkAH plugin) { this.plugin = plugin; }

    public static class MenuHolder implements ClickableMenu {
        private final SilkAH plugin;
        private final int prevPage;
        private final String prevCategory;
        private final boolean prevMyOnly;
        private final SearchState search;
        /**
         * Stored by open but not read in onClick, which takes the id from the clicked item's tag
         * instead.
         */
        private final String listingId;

        public MenuHolder(SilkAH plugin, int prevPage, String prevCategory, boolean prevMyOnly, SearchState search, String listingId) {
            this.plugin = plugin;
            this.prevPage = prevPage;
            this.prevCategory = prevCategory;
            this.prevMyOnly = prevMyOnly;
            this.search = search;
            this.listingId = listingId;
        }

        public int getPrevPage() { return prevPage; }
        public String getPrevCategory() { return prevCategory; }
        public boolean isPrevMyOnly() { return prevMyOnly; }
        public SearchState getSearch() { return search; }
        public String getListingId() { return listingId; }

        @Override
        public Inventory getInventory() { return null; }

        @Override
        public void onClick(InventoryClickEvent event) {
            // Same guards as the other menus: only players, and only items with meta that might
            // hold tags.
            if (!(event.getWhoClicked() instanceof Player p)) return;
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) return;
            ItemMeta meta = clicked.getItemMeta();
            String action = meta.getPersistentDataContainer().get(new NamespacedKey(plugin, "action"), PersistentDataType.STRING);
            String idStr = meta.getPersistentDataContainer().get(new NamespacedKey(plugin, "listing-id"), PersistentDataType.STRING);
            // The centre display item has a listing-id but no action, so clicks on it stop here.
            if (action == null) return;

            // Back needs no listing lookup and works even if the listing is gone.
            if ("inspect:back".equalsIgnoreCase(action)) {
                new SlimViewMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search);
                return;
            }

            if ("inspect:watch".equalsIgnoreCase(action)) {
                try {
                    // A missing or malformed id makes UUID.fromString throw; the empty catch
                    // swallows it and the click has no effect.
                    UUID id = UUID.fromString(idStr);
                    Optional<Listing> opt = plugin.getListingManager().getById(id);
                    if (opt.isPresent()) {
                        Listing l = opt.get();
                        // Watching is by the item's material, not by this listing; toggle's
                        // boolean result selects the added or removed message, filled with the
                        // material's enum name.
                        boolean nowAdded = plugin.getWatchlistManager().toggle(p, l.getItem().getType());
                        p.sendMessage(plugin.getMessages().msg(nowAdded ? "watch.added-simple" : "watch.removed-simple", Map.of(
                                "material", l.getItem().getType().name())));
                    }
                } catch (Exception ignored) {}
                // Watch keeps the player in this menu so they can toggle again or buy.
                return;
            }

            if ("inspect:buy".equalsIgnoreCase(action)) {
                try {
                    UUID id = UUID.fromString(idStr);
                    Optional<Listing> opt = plugin.getListingManager().getById(id);
                    // Buy never purchases directly: it opens the confirmation dialog with the
                    // freshly looked-up listing, passing the return state along.
                    if (opt.isPresent()) new ConfirmBuyMenu(plugin).open(p, opt.get(), prevPage, prevCategory, prevMyOnly, search);
                } catch (Exception ignored) {}
                return;
            }
        }
    }

    public void open(Player p, Listing l, int prevPage, String prevCat, boolean myOnly, SearchState search) {
        // The holder keeps the listing id, but onClick reads the id from the clicked button.
        Inventory inv = Bukkit.createInventory(new MenuHolder(plugin, prevPage, prevCat, myOnly, search, l.getId().toString()), 27, plugin.getMessages().guiTitle("title-inspect"));

        // Display item in center
        ItemStack display = l.getItem().clone();
        ItemMeta meta = display.getItemMeta();
        List<Component> lore = new ArrayList<>();
        String sellerName = Bukkit.getOfflinePlayer(l.getSeller()).getName();
        String displaySeller = (sellerName == null) ? shortUuid(l.getSeller()) : sellerName;
        // Reputation is computed for the seller each time the menu opens and shown through
        // Text.rep.
        double score = plugin.getReputationManager().score(l.getSeller());
        // Unlike ConfirmBuyMenu's message-file lore template, these lines are built from inline
        // MiniMessage strings.
        lore.add(Text.mm("<yellow>Price:</yellow> <gold>$" + Text.money(l.getPrice()) + "</gold>"));
        lore.add(Text.mm("<gray>Seller:</gray> <white>" + displaySeller + "</white>"));
        lore.add(Text.mm("<gray>Reputation:</gray> <white>" + Text.rep(score) + "</white>"));
        lore.add(Text.mm("<gray>Time left:</gray> <white>" + formatTimeLeft(l.getExpiresAt()) + "</white>"));
        meta.lore(lore);
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "listing-id"), PersistentDataType.STRING, l.getId().toString());
        display.setItemMeta(meta);
        inv.setItem(13, display);

        // Buttons
        inv.setItem(11, button(Material.LIME_CONCRETE, Text.mm("<green>Buy</green>"), "inspect:buy", l.getId().toString()));
        inv.setItem(15, button(Material.BELL, Text.mm("<yellow>Watch/Unwatch</yellow>"), "inspect:watch", l.getId().toString()));
        // The back button also carries the id, though the back branch never reads it.
        inv.setItem(18, button(Material.ARROW, Text.mm("<white>Back</white>"), "inspect:back", l.getId().toString()));

        p.openInventory(inv);
    }

    /**
     * Same shape as ConfirmBuyMenu's action helper: display name plus action and listing-id tags
     * in the item's persistent data.
     */
    private ItemStack button(Material mat, Component name, String action, String id) {
        ItemStack is = new ItemStack(mat);
        ItemMeta im = is.getItemMeta();
        im.displayName(name);
        PersistentDataContainer pdc = im.getPersistentDataContainer();
        pdc.set(new NamespacedKey(plugin, "action"), PersistentDataType.STRING, action);
        pdc.set(new NamespacedKey(plugin, "listing-id"), PersistentDataType.STRING, id);
        is.setItemMeta(im);
        return is;
    }

    /**
     * Text before the first dash, the first eight hex digits of a standard UUID string.
     */
    private String shortUuid(UUID id) { String s = id.toString(); int dash = s.indexOf('-'); return dash > 0 ? s.substring(0, dash) : s; }
    /**
     * Division truncates, so 59,999 ms left gives 59 s and prints "59s"; 7,260,000 ms gives 2 h 1
     * m and prints "2h 1m".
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
