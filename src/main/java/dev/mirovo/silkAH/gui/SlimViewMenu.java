/*
 * Builds and runs the main auction-house browser: a four-row chest with category, search, filter
 * and watchlist buttons on top, up to 18 listings in the middle rows, and paging and quick-action
 * buttons on the bottom. open() filters and sorts the active listings using the category key, the
 * own-listings flag and the SearchState. It then tags the items it places with "action" or
 * "listing-id" data under plugin-scoped keys. MenuHolder.onClick reads those tags back to decide
 * what a click does. Every navigation builds a new menu and passes the same page, category,
 * own-only and search state along, so a player's filters survive moving between screens.
 */
package dev.mirovo.silkAH.gui;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.manager.CategoryManager;
import dev.mirovo.silkAH.model.Listing;
import dev.mirovo.silkAH.model.SearchState;
import dev.mirovo.silkAH.util.Text;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class SlimViewMenu {
    private final SilkAH plugin;

    public SlimViewMenu(SilkAH plugin) { this.plugin = plugin; }

    /**
     * Inventory holder that carries the view state of one opened browser and dispatches its
     * clicks; the state is fixed at construction except maxPage, which open() fills in after
     * creating the inventory.
     */
    public static class MenuHolder implements ClickableMenu {
        private final SilkAH plugin;
        private final int page;
        private final String categoryKey;
        private final boolean myOnly;
        private final SearchState search;
        private int maxPage; // the last page shown, set by open()

        public MenuHolder(SilkAH plugin, int page, String categoryKey, boolean myOnly, SearchState search) {
            this.plugin = plugin;
            this.page = page;
            this.categoryKey = categoryKey;
            this.myOnly = myOnly;
            this.search = search;
        }

        public int getPage() { return page; }
        public String getCategoryKey() { return categoryKey; }
        public boolean isMyOnly() { return myOnly; }
        public Inventory getInventory() { return null; }

        public SearchState getSearch() { return search; }

        /**
         * Routes a click by raw slot: 0-8 top row, 27 and 35 paging arrows, 29 and 33 quick
         * actions, and everything else to the listing handler, where items without a listing tag
         * are ignored.
         */
        @Override
        public void onClick(org.bukkit.event.inventory.InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player p)) return;
            // Raw slots past 35 belong to the player's own inventory, whose type is not CHEST, so
            // clicks there are dropped here.
            if (event.getClickedInventory() == null || event.getClickedInventory().getType() != org.bukkit.event.inventory.InventoryType.CHEST) return;
            int slot = event.getRawSlot();

            if (slot < 9) {
                handleTopRow(p, slot, event.getCurrentItem());
                return;
            }
            if (slot == 27 || slot == 35) {
                handlePagination(p, slot);
                return;
            }
            if (slot == 29 || slot == 33) {
                handleQuickActions(p, event.getCurrentItem());
                return;
            }
            handleListingClick(p, event.getCurrentItem(), event.getClick());
        }

        private void handleTopRow(Player p, int slot, ItemStack item) {
            // Slots 0-3 hold category icons; a click on a filler pane there has no action tag and
            // does nothing.
            if (slot < 4 && item != null && item.hasItemMeta()) {
                String action = item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "action"), PersistentDataType.STRING);
                if (action != null && action.startsWith("category:")) {
                    String key = action.substring("category:".length());
                    // Clicking the already selected category clears the filter (next becomes
                    // null), any other category selects it; either way the view restarts at page
                    // 0.
                    String next = (categoryKey != null && categoryKey.equalsIgnoreCase(key)) ? null : key;
                    new SlimViewMenu(plugin).open(p, 0, next, myOnly, search);
                }
                return;
            }
            if (slot == 5) { // search
                new SearchMenu(plugin).open(p, page, categoryKey, myOnly, search);
                return;
            }
            if (slot == 6) {
                new FiltersMenu(plugin).open(p, page, categoryKey, myOnly);
                return;
            }
            if (slot == 8) {
                new WatchlistMenu(plugin).open(p, page, categoryKey, myOnly, search);
            }
        }

        private void handlePagination(Player p, int slot) {
            // Previous stops at page 0 and next stops at maxPage, so with maxPage 0 both arrows do
            // nothing.
            if (slot == 27 && page > 0) {
                new SlimViewMenu(plugin).open(p, page - 1, categoryKey, myOnly, search);
            } else if (slot == 35 && page < maxPage) {
                new SlimViewMenu(plugin).open(p, page + 1, categoryKey, myOnly, search);
            }
        }

        private void handleQuickActions(Player p, ItemStack item) {
            if (item == null || !item.hasItemMeta()) return;
            String action = item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "action"), PersistentDataType.STRING);
            if ("open:list".equalsIgnoreCase(action)) {
                new ListItemMenu(plugin).open(p, page, categoryKey, myOnly, search);
            } else if ("open:returns".equalsIgnoreCase(action)) {
                new ReturnsMenu(plugin).open(p, page, categoryKey, myOnly, search);
            }
        }

        private void handleListingClick(Player p, ItemStack item, org.bukkit.event.inventory.ClickType click) {
            if (item == null || !item.hasItemMeta()) return;
            // Only listing items placed by open() carry this tag, so filler panes, the page paper
            // and other non-listing items stop here.
            String idStr = item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "listing-id"), PersistentDataType.STRING);
            if (idStr == null) return;
            java.util.UUID id = java.util.UUID.fromString(idStr);
            var opt = plugin.getListingManager().getById(id);
            // The listing may have been bought, cancelled or expired since the menu was drawn; the
            // player is told and the menu is redrawn on the same page.
            if (opt.isEmpty()) {
                p.sendMessage(plugin.getMessages().msg("listing-unavailable"));
                new SlimViewMenu(plugin).open(p, page, categoryKey, myOnly, search);
                return;
            }
            Listing l = opt.get();
            // Left click opens a buy confirmation, shift-left buys at once, right click opens
            // inspection, and shift-right cancels the listing only for holders of silkah.admin;
            // other players fall through to inspection.
            if (click.isLeftClick()) {
                if (click.isShiftClick()) {
                    plugin.getListingManager().buyListing(p, id);
                    new SlimViewMenu(plugin).open(p, page, categoryKey, myOnly, search);
                } else {
                    new ConfirmBuyMenu(plugin).open(p, l, page, categoryKey, myOnly, search);
                }
            } else if (click.isRightClick()) {
                if (click.isShiftClick() && p.hasPermission("silkah.admin")) {
                    plugin.getListingManager().cancelListingAdmin(p, id);
                    new SlimViewMenu(plugin).open(p, page, categoryKey, myOnly, search);
                } else {
                    new InspectMenu(plugin).open(p, l, page, categoryKey, myOnly, search);
                }
            } else if (click == org.bukkit.event.inventory.ClickType.DROP) {
                boolean added = plugin.getWatchlistManager().toggle(p, l.getItem().getType());
                p.sendMessage(plugin.getMessages().msg(added ? "watch.added-simple" : "watch.removed-simple", Map.of("material", l.getItem().getType().name())));
            }
        }
    }

    /**
     * Shorter overloads start with no category filter, all sellers and no search; the first also
     * starts at page 0.
     */
    public void open(Player player) { open(player, 0, null, false, null); }
    public void open(Player player, int page) { open(player, page, null, false, null); }
    public void open(Player player, int page, String categoryKey, boolean myOnly) { open(player, page, categoryKey, myOnly, null); }

    public void open(Player player, int page, String categoryKey, boolean myOnly, SearchState search) {
        int size = 36; // 4 rows
        String title = plugin.getMessages().guiTitle("title-auction-house");
        // The holder is created before any items are placed so that its maxPage can be filled in
        // once the listing count is known.
        Inventory inv = Bukkit.createInventory(new MenuHolder(plugin, page, categoryKey, myOnly, search), size, title);
        // Top row: categories, search, watchlist
        int catSlot = 0;
        NamespacedKey actionKey = new NamespacedKey(plugin, "action");
        // Only the first four categories from getAll() are shown; any further ones have no button.
        for (CategoryManager.Category c : plugin.getCategoryManager().getAll()) {
            if (catSlot >= 4) break;
            boolean selected = categoryKey != null && categoryKey.equalsIgnoreCase(c.getKey());
            ItemStack is = new ItemStack(c.getIcon());
            ItemMeta im = is.getItemMeta();
            im.displayName(Text.mm((selected ? "<gold>" : "<white>") + c.getName() + (selected ? "</gold>" : "</white>")));
            java.util.List<net.kyori.adventure.text.Component> lore = new java.util.ArrayList<>();
            lore.add(Text.mm(selected ? "<gray>Selected</gray>" : "<gray>Click to filter</gray>"));
            im.lore(lore);
            // The "category:" prefix is what handleTopRow looks for before it strips the key back
            // out.
            im.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "category:" + c.getKey());
            is.setItemMeta(im);
            inv.setItem(catSlot++, is);
        }
        // Fillers if less than 4
        while (catSlot < 4) inv.setItem(catSlot++, named(Material.GRAY_STAINED_GLASS_PANE, Text.mm(" ")));
        // Title / Search / Watchlist
        inv.setItem(4, named(Material.STRING, plugin.getMessages().accent(plugin.getMessages().brandName())));
        net.kyori.adventure.text.Component sLabel;
        // A blank query counts as no query, both for the label and for the filter below.
        if (search != null && search.query() != null && !search.query().isBlank()) {
            String q = search.query();
            // Queries over 18 characters are cut to 17 plus an ellipsis, so a 20-character query
            // shows as 18 characters.
            if (q.length() > 18) q = q.substring(0, 17) + "\u2026";
            sLabel = plugin.getMessages().guiLabel("label-search-query", Map.of("query", Text.escape(q)));
        } else {
            sLabel = plugin.getMessages().guiLabel("label-search");
        }
        inv.setItem(5, named(Material.NAME_TAG, sLabel));
        inv.setItem(6, named(Material.HOPPER, plugin.getMessages().guiLabel("label-filters")));
        inv.setItem(7, named(Material.GRAY_STAINED_GLASS_PANE, Text.mm(" ")));
        inv.setItem(8, named(Material.BELL, plugin.getMessages().guiLabel("label-watchlist")));

        // Filter listings
        java.util.List<Listing> listings = new java.util.ArrayList<>(plugin.getListingManager().getActiveListings());
        // An unknown category key leaves the list unfiltered instead of emptying it.
        if (categoryKey != null && !categoryKey.isEmpty()) {
            CategoryManager.Category cat = plugin.getCategoryManager().getByKey(categoryKey);
            if (cat != null) {
                listings.removeIf(l -> !cat.contains(l.getItem().getType()));
            }
        }
        if (myOnly) {
            java.util.UUID me = player.getUniqueId();
            listings.removeIf(l -> !l.getSeller().equals(me));
        }
        // Each search criterion removes listings independently, so a listing must pass every set
        // criterion to remain.
        if (search != null) {
            if (search.query() != null && !search.query().isBlank()) {
                String q = search.query().toLowerCase(java.util.Locale.ROOT);
                listings.removeIf(l -> {
                    var meta = l.getItem().getItemMeta();
                    String display = "";
                    if (meta != null && meta.hasDisplayName()) {
                        // If the display name cannot be serialized, it stays empty and only the
                        // prettified material name is matched.
                        try { display = net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(meta.displayName()); } catch (Throwable ignored) {}
                    }
                    String pretty = Text.pretty(l.getItem().getType());
                    boolean textMatch = display.toLowerCase(java.util.Locale.ROOT).contains(q) || pretty.toLowerCase(java.util.Locale.ROOT).contains(q);
                    return !textMatch;
                });
            }
            if (search.material() != null) {
                Material m = search.material();
                // A material filter keeps only exact type matches.
                listings.removeIf(l -> l.getItem() == null || l.getItem().getType() != m);
            }
            // Both price bounds are inclusive: a listing priced exactly at minPrice or maxPrice is
            // kept.
            if (search.minPrice() != null) listings.removeIf(l -> l.getPrice() < search.minPrice());
            if (search.maxPrice() != null) listings.removeIf(l -> l.getPrice() > search.maxPrice());
            // Advanced filters
            if (search.loreQuery() != null && !search.loreQuery().isBlank()) {
                String ql = search.loreQuery().toLowerCase(java.util.Locale.ROOT);
                listings.removeIf(l -> {
                    var meta = l.getItem().getItemMeta();
                    // When a lore query is set, items with no lore are always removed.
                    if (meta == null || meta.lore() == null || meta.lore().isEmpty()) return true;
                    for (net.kyori.adventure.text.Component line : meta.lore()) {
                        try {
                            String plain = net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(line);
                            if (plain != null && plain.toLowerCase(java.util.Locale.ROOT).contains(ql)) return false;
                        } catch (Throwable ignored) {}
                    }
                    return true;
                });
            }
            if (search.enchantQuery() != null && !search.enchantQuery().isBlank()) {
                // Spaces become underscores so "fire aspect" matches the key fire_aspect; a match
                // on the bare key or on namespace:key keeps the listing.
                String qe = search.enchantQuery().toLowerCase(java.util.Locale.ROOT).replace(" ", "_");
                listings.removeIf(l -> {
                    var meta = l.getItem().getItemMeta();
                    if (meta == null) return true;
                    Map<org.bukkit.enchantments.Enchantment, Integer> enchants = meta.getEnchants();
                    if (enchants == null || enchants.isEmpty()) return true;
                    for (org.bukkit.enchantments.Enchantment e : enchants.keySet()) {
                        String key = e.getKey().getKey().toLowerCase(java.util.Locale.ROOT);
                        String ns = e.getKey().getNamespace().toLowerCase(java.util.Locale.ROOT);
                        if (key.contains(qe) || (ns + ":" + key).contains(qe)) return false;
                    }
                    return true;
                });
            }
            if (search.seller() != null && !search.seller().isBlank()) {
                String s = search.seller().toLowerCase(java.util.Locale.ROOT);
                listings.removeIf(l -> {
                    // A seller matches if the known player name contains the query or the seller
                    // UUID string starts with it, so a UUID prefix works for players whose name is
                    // unknown.
                    String name = Bukkit.getOfflinePlayer(l.getSeller()).getName();
                    String idStr = l.getSeller().toString();
                    return !((name != null && name.toLowerCase(java.util.Locale.ROOT).contains(s)) || idStr.toLowerCase(java.util.Locale.ROOT).startsWith(s));
                });
            }
            // Sorting if requested
            if (search.sort() != null) {
                // ENDING_SOON puts the earliest expiry first, while NEWEST and the unsorted
                // default put the latest expiry first; the default case leaves the filtered order
                // unchanged.
                switch (search.sort()) {
                    case PRICE_ASC -> listings.sort(java.util.Comparator.comparingDouble(Listing::getPrice));
                    case PRICE_DESC -> listings.sort(java.util.Comparator.comparingDouble(Listing::getPrice).reversed());
                    case ENDING_SOON -> listings.sort(java.util.Comparator.comparingLong(Listing::getExpiresAt));
                    case NEWEST -> listings.sort(java.util.Comparator.comparingLong(Listing::getExpiresAt).reversed());
                    default -> { }
                }
            } else {
                // Default sort newest first
                listings.sort(java.util.Comparator.comparingLong(Listing::getExpiresAt).reversed());
            }
        } else {
            // Default sort newest first
            listings.sort(java.util.Comparator.comparingLong(Listing::getExpiresAt).reversed());
        }

        // Pagination for 18 per page (slots 9..26)
        int perPage = 18;
        int total = listings.size();
        // For example, 40 listings give ceil(40/18) = 3 pages, so maxPage is 2; with 0 listings
        // the result is -1, which is clamped to 0.
        int maxPage = Math.max(0, (int) Math.ceil(total / (double) perPage) - 1);
        // Negative pages are treated as page 0; a page beyond the last gives start >= end, and no
        // listings are placed.
        int start = Math.max(0, page) * perPage;
        int end = Math.min(total, start + perPage);
        ((MenuHolder) inv.getHolder()).maxPage = maxPage;

        // Middle row handled later; now bottom row: pagination and quick actions
        inv.setItem(27, named(Material.ARROW, plugin.getMessages().guiLabel("label-prev")));
        // Fills slots 28-34 with panes first; slots 29, 31 and 33 are then overwritten by the
        // buttons and the page indicator.
        for (int s = 28; s <= 34; s++) inv.setItem(s, named(Material.GRAY_STAINED_GLASS_PANE, Text.mm(" ")));
        ItemStack listBtn = named(Material.NAME_TAG, plugin.getMessages().guiLabel("title-list"));
        ItemMeta listMeta = listBtn.getItemMeta();
        listMeta.getPersistentDataContainer().set(new NamespacedKey(plugin, "action"), PersistentDataType.STRING, "open:list");
        listBtn.setItemMeta(listMeta);
        inv.setItem(29, listBtn);
        ItemStack retBtn = named(Material.CHEST, plugin.getMessages().guiLabel("title-returns"));
        ItemMeta retMeta = retBtn.getItemMeta();
        retMeta.getPersistentDataContainer().set(new NamespacedKey(plugin, "action"), PersistentDataType.STRING, "open:returns");
        retBtn.setItemMeta(retMeta);
        inv.setItem(33, retBtn);
        // The page numbers are shown one-based: page 0 with maxPage 2 reads as 1 of 3.
        inv.setItem(31, named(Material.PAPER, plugin.getMessages().guiLabel("label-page", Map.of("current", String.valueOf(page + 1), "total", String.valueOf(maxPage + 1)))));
        inv.setItem(35, named(Material.ARROW, plugin.getMessages().guiLabel("label-next")));

        // Fill listings starting at slot 9
        int idx = 9;
        NamespacedKey keyId = new NamespacedKey(plugin, "listing-id");
        // Without an economy, the balance shown in every listing's lore is 0.
        boolean eco = plugin.getEconomyManager().isAvailable();
        double balance = eco ? plugin.getEconomyManager().getBalance(player) : 0.0;
        for (int i = start; i < end; i++) {
            Listing l = listings.get(i);
            // Decoration is applied to a clone so that the stored listing item keeps its own name
            // and lore.
            ItemStack item = l.getItem().clone();
            ItemMeta meta = item.getItemMeta();
            // Keep original name if present, else prettify type
            if (!meta.hasDisplayName()) {
                meta.displayName(Text.mm("<gold>" + Text.pretty(item.getType()) + "</gold>"));
            }
            String sellerName = Bukkit.getOfflinePlayer(l.getSeller()).getName();
            String displaySeller = sellerName != null ? sellerName : shortUuid(l.getSeller());
            double score = plugin.getReputationManager().score(l.getSeller());
            meta.lore(plugin.getMessages().guiLore("item-listing-lore", Map.of(
                    "price", Text.money(l.getPrice()),
                    "balance", Text.money(balance),
                    "seller", displaySeller,
                    "rep", Text.rep(score),
                    "time", formatTimeLeft(l.getExpiresAt())
            )));
            // The listing's UUID is stored as a string so that handleListingClick can look it up
            // again on click.
            meta.getPersistentDataContainer().set(keyId, PersistentDataType.STRING, l.getId().toString());
            item.setItemMeta(meta);
            inv.setItem(idx++, item);
        }

        player.openInventory(inv);
    }

    private ItemStack named(Material mat, net.kyori.adventure.text.Component name) {
        ItemStack is = new ItemStack(mat);
        ItemMeta im = is.getItemMeta();
        im.displayName(name);
        is.setItemMeta(im);
        return is;
    }

    /**
     * Remaining time is clamped at zero and shows two units at most: 3,725,000 ms gives 3725 s,
     * which is 1 h 2 m 5 s and displays as "1h 2m"; under an hour it shows minutes and seconds.
     */
    private String formatTimeLeft(long expiresAt) {
        long now = System.currentTimeMillis();
        long ms = Math.max(0, expiresAt - now);
        long totalSeconds = ms / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m " + seconds + "s";
        return seconds + "s";
    }

    /**
     * Returns the part of the UUID before the first dash, or the whole string if no dash follows
     * the first character.
     */
    private String shortUuid(java.util.UUID id) {
        String s = id.toString();
        int dash = s.indexOf('-');
        return dash > 0 ? s.substring(0, dash) : s;
    }
}
