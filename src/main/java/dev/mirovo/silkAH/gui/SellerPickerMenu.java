/*
 * Shows a paged grid of player heads so the user can pick a seller to filter auction results by.
 * open collects online players and the sellers of active listings, then removes duplicates. It
 * sorts online players before offline ones, and each group by lower-cased name. It then fills 36
 * slots per page with heads tagged "sp:pick:" plus the UUID. MenuHolder keeps the results-view
 * context and the current page; its onClick pages through the grid, returns to the search menu,
 * starts a manual chat prompt, or sets the seller filter and reopens results at page 0.
 */
package dev.mirovo.silkAH.gui;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.model.Listing;
import dev.mirovo.silkAH.model.SearchState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public class SellerPickerMenu {
    private final SilkAH plugin;
    public SellerPickerMenu(SilkAH plugin) { this.plugin = plugin; }

    /**
     * Stores the results-view context plus this picker's page, so paging and back both keep the
     * search unchanged.
     */
    public static class MenuHolder implements ClickableMenu {
        private final SilkAH plugin;
        private final int prevPage;
        private final String prevCategory;
        private final boolean prevMyOnly;
        private final SearchState search;
        private final int page;
        public MenuHolder(SilkAH plugin, int prevPage, String prevCategory, boolean prevMyOnly, SearchState search, int page) {
            this.plugin = plugin; this.prevPage = prevPage; this.prevCategory = prevCategory; this.prevMyOnly = prevMyOnly; this.search = search; this.page = page;
        }
        public int getPrevPage() { return prevPage; }
        public String getPrevCategory() { return prevCategory; }
        public boolean isPrevMyOnly() { return prevMyOnly; }
        public SearchState getSearch() { return search; }
        public int getPage() { return page; }

        @Override
        public void onClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player p)) return;
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) return;
            String action = clicked.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "action"), PersistentDataType.STRING);
            if (action == null) return;
                if (action.equals("sp:back")) {
                    new SearchMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search);
                } else if (action.equals("sp:prev")) {
                    // Prev is clamped at page 0; next adds one with no bound here, and a page past
                    // the end shows an empty grid with the controls.
                    new SellerPickerMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search, Math.max(0, page-1));
                } else if (action.equals("sp:next")) {
                    new SellerPickerMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search, page+1);
                } else if (action.equals("sp:manual")) {
                    plugin.getChatPromptManager().request(p, dev.mirovo.silkAH.manager.ChatPromptManager.PromptType.SEARCH_SELLER,
                            prevPage, prevCategory, prevMyOnly, search, null);
                } else if (action.startsWith("sp:pick:")) {
                    // The tag is "sp:pick:" followed by the UUID written in open.
                    String uuidStr = action.substring("sp:pick:".length());
                    // Try to resolve to name for nicer search string; fall back to UUID string
                    UUID uid = null; try { uid = UUID.fromString(uuidStr); } catch (IllegalArgumentException ignored) {}
                    // The filter stores a name when one is known for that UUID, otherwise the raw
                    // UUID string; an unparsable tag is used as-is.
                    String sellerText = uuidStr;
                    if (uid != null) {
                        OfflinePlayer op = Bukkit.getOfflinePlayer(uid);
                        String name = op.getName();
                        if (name != null && !name.isBlank()) sellerText = name;
                    }
                    // Only the seller filter is replaced; other filters are copied, or are null
                    // when there is no current search.
                    SearchState next = new SearchState(search==null? null : search.query(), search==null? null : search.minPrice(), search==null? null : search.maxPrice(), search==null? null : search.sort(), search==null? null : search.material(), search==null? null : search.loreQuery(), search==null? null : search.enchantQuery(), sellerText);
                    new SlimViewMenu(plugin).open(p, 0, prevCategory, prevMyOnly, next);
                }
        }

        @Override public Inventory getInventory() { return null; }
    }

    public void open(Player p, int prevPage, String prevCategory, boolean myOnly, SearchState search) {
        // Starts at the first page.
        open(p, prevPage, prevCategory, myOnly, search, 0);
    }

    public void open(Player p, int prevPage, String prevCategory, boolean myOnly, SearchState search, int page) {
        int size = 54;
        // Six rows: slots 9 to 44 hold up to 36 heads, row 0 stays empty and slots 45 to 53 hold
        // the controls.
        Inventory inv = Bukkit.createInventory(new MenuHolder(plugin, prevPage, prevCategory, myOnly, search, page), size, plugin.getMessages().guiTitle("title-seller-picker"));
        NamespacedKey actionKey = new NamespacedKey(plugin, "action");

        // Build candidate list: online players first, then active listing sellers offline (dedup)
        Set<UUID> online = new LinkedHashSet<>();
        // The LinkedHashSet keeps insertion order and drops duplicates; membership in this set
        // also decides the Online or Offline label later.
        Bukkit.getOnlinePlayers().forEach(pl -> online.add(pl.getUniqueId()));
        Set<UUID> listingSellers = plugin.getListingManager().getActiveListings().stream()
                .map(Listing::getSeller)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Merge while keeping pattern: online first, then offline sellers not online
        List<UUID> ids = new ArrayList<>();
        ids.addAll(online);
        for (UUID u : listingSellers) {
            // A seller who is online is already in the list, so each UUID appears once.
            if (!online.contains(u)) ids.add(u);
        }

    // Sort: online first, then offline; each alphabetical by name (unnamed ones last, by UUID)
    Comparator<UUID> byName = Comparator.comparing(uuid -> {
        OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
        String n = op.getName();
        // The sort key is the lower-cased name; unknown names become "~" plus the UUID, and
        // because '~' sorts after ASCII letters, digits and underscore, these end up after typical
        // player names.
        return n == null ? ("~" + uuid.toString()) : n.toLowerCase(Locale.ROOT);
    });
    List<UUID> onlineList = ids.stream().filter(online::contains).sorted(byName).collect(Collectors.toList());
    List<UUID> offList = ids.stream().filter(id -> !online.contains(id)).sorted(byName).collect(Collectors.toList());
    // Grouping is rebuilt after sorting because one sort by name over the whole list would mix
    // online and offline players.
    ids.clear(); ids.addAll(onlineList); ids.addAll(offList);

        // Pagination at 36 per page
        int perPage = 36;
        // Example with 50 candidates: page 0 covers 0 to 36, page 1 covers 36 to 50 (14 heads in
        // slots 9 to 22), and page 2 starts and ends at 50, so it is empty; negative pages are
        // treated as 0.
        int start = Math.min(ids.size(), Math.max(0, page) * perPage);
        int end = Math.min(ids.size(), start + perPage);
        List<UUID> pageIds = ids.subList(start, end);

        // Fill grid and skulls
        int slot = 9;
        for (UUID id : pageIds) {
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = head.getItemMeta();
            // If the meta is not a SkullMeta, the head is placed without a name or action tag, so
            // clicking it does nothing.
            if (meta instanceof SkullMeta skull) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(id);
                skull.setOwningPlayer(op);
                String name = op.getName();
                // Players without a known name are labeled with the first segment of their UUID.
                if (name == null || name.isBlank()) name = shortUuid(id);
                skull.displayName(dev.mirovo.silkAH.util.Text.mm("<white>" + name + "</white>"));
                List<Component> lore = new ArrayList<>();
                // Online status comes from the set captured when the menu opened, not at click
                // time.
                if (online.contains(id)) {
                    lore.add(dev.mirovo.silkAH.util.Text.mm("<green>Online</green>"));
                } else {
                    lore.add(dev.mirovo.silkAH.util.Text.mm("<gray>Offline</gray>"));
                }
                lore.add(dev.mirovo.silkAH.util.Text.mm("<gray>Click to filter</gray>"));
                skull.lore(lore);
                skull.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "sp:pick:" + id);
                head.setItemMeta(skull);
            }
            inv.setItem(slot++, head);
        }

        // Bottom controls
        inv.setItem(45, button(Material.ARROW, plugin.getMessages().guiLabel("label-back"), "sp:back"));
        inv.setItem(48, button(Material.ARROW, plugin.getMessages().guiLabel("label-prev"), "sp:prev"));
        inv.setItem(49, button(Material.PAPER, dev.mirovo.silkAH.util.Text.mm("<white>Manual Entry</white>"), "sp:manual"));
        // The page label shows the 1-based page number; its "sp:noop" tag matches no branch in
        // onClick, so clicking it does nothing.
        inv.setItem(50, button(Material.PAPER, plugin.getMessages().guiLabel("label-page", Map.of("current", String.valueOf(page+1), "total", "?")), "sp:noop"));
        inv.setItem(53, button(Material.ARROW, plugin.getMessages().guiLabel("label-next"), "sp:next"));

        p.openInventory(inv);
    }

    /**
     * Uses the same tagging scheme as SearchMenu: the action string goes under the plugin's
     * "action" key, which onClick reads back.
     */
    private ItemStack button(Material m, Component name, String action) {
        ItemStack is = new ItemStack(m);
        ItemMeta im = is.getItemMeta();
        im.displayName(name);
        im.getPersistentDataContainer().set(new NamespacedKey(plugin, "action"), PersistentDataType.STRING, action);
        is.setItemMeta(im);
        return is;
    }

    /**
     * For a canonical UUID string this returns the eight hex characters before the first dash;
     * without a dash the whole string is returned.
     */
    private String shortUuid(UUID id) {
        String s = id.toString();
        int dash = s.indexOf('-');
        return dash > 0 ? s.substring(0, dash) : s;
    }
}
