/*
 * Builds a three-row search chest for the auction browser and turns clicks on its buttons into
 * updated search filters. open reads the current SearchState to label and highlight each button,
 * and tags every button with a string action under the plugin's "action" key. It also attaches a
 * MenuHolder carrying the results view's page, category, my-only flag and search.
 * MenuHolder.onClick reads the tag back and does one of three things: reopens the results view
 * with a rebuilt SearchState, hands the same context to the chat prompt manager, or opens the
 * seller or material picker. Price changes, sort changes and Clear reopen results at page 0, while
 * Back restores the saved page.
 */
package dev.mirovo.silkAH.gui;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.model.SearchState;
import dev.mirovo.silkAH.util.Text;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class SearchMenu {
    private final SilkAH plugin;
    public SearchMenu(SilkAH plugin) { this.plugin = plugin; }

    /**
     * Holds the context the menu was opened from, so every click can route back to the same
     * results view; all fields are set once in the constructor.
     */
    public static class MenuHolder implements ClickableMenu {
        private final SilkAH plugin;
        private final int prevPage;
        private final String prevCategory;
        private final boolean prevMyOnly;
        private final SearchState search;
        public MenuHolder(SilkAH plugin, int prevPage, String prevCategory, boolean prevMyOnly, SearchState search) {
            this.plugin = plugin; this.prevPage = prevPage; this.prevCategory = prevCategory; this.prevMyOnly = prevMyOnly; this.search = search;
        }

        public int getPrevPage() { return prevPage; }
        public String getPrevCategory() { return prevCategory; }
        public boolean isPrevMyOnly() { return prevMyOnly; }
        public SearchState getSearch() { return search; }

        @Override
        public void onClick(InventoryClickEvent event) {
            // Clicks by anything other than a player are ignored.
            if (!(event.getWhoClicked() instanceof Player p)) return;
            ItemStack clicked = event.getCurrentItem();
            // Empty slots and items without meta carry no action tag, so they are skipped.
            if (clicked == null || !clicked.hasItemMeta()) return;
            // The key must match the one written in action(); otherwise every lookup returns null
            // and the click is dropped.
            String action = clicked.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "action"), PersistentDataType.STRING);
            if (action == null) return;
                if (action.equals("nav:back")) {
                    // Back keeps both the saved page and the current search unchanged.
                    new SlimViewMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search);
                } else if (action.equals("search:clear")) {
                    // Clear search and return to the first page
                    new SlimViewMenu(plugin).open(p, 0, prevCategory, prevMyOnly, null);
                } else if (action.equals("search:text")) {
                    // The text prompts receive the full current context, so the results view can
                    // be rebuilt as it was once the prompt is answered.
                    plugin.getChatPromptManager().request(p, dev.mirovo.silkAH.manager.ChatPromptManager.PromptType.SEARCH_QUERY,
                        prevPage, prevCategory, prevMyOnly, search, null);
                } else if (action.equals("search:lore")) {
                    plugin.getChatPromptManager().request(p, dev.mirovo.silkAH.manager.ChatPromptManager.PromptType.SEARCH_LORE,
                        prevPage, prevCategory, prevMyOnly, search, null);
                } else if (action.equals("search:enchant")) {
                    plugin.getChatPromptManager().request(p, dev.mirovo.silkAH.manager.ChatPromptManager.PromptType.SEARCH_ENCHANT,
                        prevPage, prevCategory, prevMyOnly, search, null);
                } else if (action.equals("search:seller")) {
                    // The picker receives the context and builds its own back and pick actions
                    // from it.
                    new SellerPickerMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search);
                } else if (action.equals("search:material")) {
                    new MaterialPickerMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search, null, 0, "search");
                } else if (action.startsWith("search:price:")) {
                    // format search:price:<min>:<max> where values can be null
                    String[] parts = action.split(":");
                    Double min = null; Double max = null;
                    // Example: "search:price:500:5000" splits into search, price, 500 and 5000,
                    // giving min 500.0 and max 5000.0; "null" or an unparsable part leaves that
                    // bound null, meaning no bound.
                    if (parts.length >= 4) {
                        String a = parts[2];
                        String b = parts[3];
                        if (!"null".equalsIgnoreCase(a)) try { min = Double.parseDouble(a);} catch (NumberFormatException ignored) {}
                        if (!"null".equalsIgnoreCase(b)) try { max = Double.parseDouble(b);} catch (NumberFormatException ignored) {}
                    }
                    // Only the price bounds change; the other filters are copied from the current
                    // search, or are null when there is none.
                    SearchState next = new SearchState(search==null? null : search.query(), min, max, search==null? null : search.sort(), search==null? null : search.material(), search==null? null : search.loreQuery(), search==null? null : search.enchantQuery(), search==null? null : search.seller());
                    new SlimViewMenu(plugin).open(p, 0, prevCategory, prevMyOnly, next);
                } else if (action.startsWith("search:sort:")) {
                    String key = action.substring("search:sort:".length());
                    SearchState.Sort sort = null;
                    // An unknown sort name leaves sort null, which open highlights as Newest.
                    try { sort = SearchState.Sort.valueOf(key); } catch (IllegalArgumentException ignored) {}
                    SearchState next = new SearchState(search==null? null : search.query(), search==null? null : search.minPrice(), search==null? null : search.maxPrice(), sort, search==null? null : search.material(), search==null? null : search.loreQuery(), search==null? null : search.enchantQuery(), search==null? null : search.seller());
                    new SlimViewMenu(plugin).open(p, 0, prevCategory, prevMyOnly, next);
                }
        }

        @Override public Inventory getInventory() { return null; }
    }

    public void open(Player player, int prevPage, String prevCategory, boolean prevMyOnly, SearchState search) {
        // The 27 slots are three rows of nine; the buttons use slots 9 to 26.
        int size = 27;
        String title = plugin.getMessages().guiTitle("title-search");
        // The holder passed here is the MenuHolder whose onClick handles this inventory's clicks,
        // so it must carry the context needed to go back.
        Inventory inv = Bukkit.createInventory(new MenuHolder(plugin, prevPage, prevCategory, prevMyOnly, search), size, title);

        // Text search
        String q = (search == null || search.query() == null || search.query().isBlank()) ? "Enter text" : search.query();
        // Long queries are cut to 24 characters: a 30-character query becomes its first 23
        // characters plus an ellipsis.
        if (q.length() > 24) q = q.substring(0, 23) + "…";
        inv.setItem(13, action(Material.NAME_TAG, Text.mm("<white>" + Text.escape(q) + "</white>"), "search:text"));

        // Price presets
    Double min = search == null ? null : search.minPrice();
    Double max = search == null ? null : search.maxPrice();
        // Any Price
        boolean noneSel = (min == null && max == null);
        // A preset is gold when the current bounds match it and gray otherwise; Any Price is gold
        // only when both bounds are null.
        inv.setItem(9, action(Material.GRAY_DYE, Text.mm((noneSel ? "<gold>" : "<gray>") + "Any Price" + (noneSel ? "</gold>" : "</gray>")), "search:price:null:null"));
        // <= 500
        boolean p1 = (min == null && max != null && max <= 500d);
        inv.setItem(23, action(Material.IRON_NUGGET, Text.mm((p1 ? "<gold>" : "<gray>") + "<= $500" + (p1 ? "</gold>" : "</gray>")), "search:price:null:500"));
        // 500-5000
        boolean p2 = (min != null && min >= 500d && max != null && max <= 5000d);
        // This check tests containment, not equality, so min 1000 and max 2000 also light the
        // $500–$5k preset, while the "<= $500" preset instead requires no minimum.
        inv.setItem(24, action(Material.GOLD_NUGGET, Text.mm((p2 ? "<gold>" : "<gray>") + "$500–$5k" + (p2 ? "</gold>" : "</gray>")), "search:price:500:5000"));
        // 5000-50000
        boolean p3 = (min != null && min >= 5000d && max != null && max <= 50000d);
        inv.setItem(25, action(Material.EMERALD, Text.mm((p3 ? "<gold>" : "<gray>") + "$5k–$50k" + (p3 ? "</gold>" : "</gray>")), "search:price:5000:50000"));
        // >50k
        boolean p4 = (min != null && min >= 50000d && max == null);
        // The top preset needs a minimum of at least 50000 and no maximum.
        inv.setItem(17, action(Material.DIAMOND, Text.mm((p4 ? "<gold>" : "<gray>") + ">$50k+" + (p4 ? "</gold>" : "</gray>")), "search:price:50000:null"));

        // Sorting toggles
        SearchState.Sort sort = search == null ? null : search.sort();
        boolean asc = sort == SearchState.Sort.PRICE_ASC;
        boolean desc = sort == SearchState.Sort.PRICE_DESC;
        boolean soon = sort == SearchState.Sort.ENDING_SOON;
        // A null sort is displayed as Newest, so one sort button is always highlighted.
        boolean newest = (sort == SearchState.Sort.NEWEST) || (sort == null);
        inv.setItem(19, action(Material.PAPER, Text.mm((asc ? "<gold>" : "<gray>") + "Sort: Price ▲" + (asc ? "</gold>" : "</gray>")), "search:sort:PRICE_ASC"));
        inv.setItem(20, action(Material.PAPER, Text.mm((desc ? "<gold>" : "<gray>") + "Sort: Price ▼" + (desc ? "</gold>" : "</gray>")), "search:sort:PRICE_DESC"));
        inv.setItem(21, action(Material.CLOCK, Text.mm((soon ? "<gold>" : "<gray>") + "Ending Soon" + (soon ? "</gold>" : "</gray>")), "search:sort:ENDING_SOON"));
        inv.setItem(22, action(Material.MAP, Text.mm((newest ? "<gold>" : "<gray>") + "Newest" + (newest ? "</gold>" : "</gray>")), "search:sort:NEWEST"));

    // Material chooser (opens chooser with prev context)
        boolean hasMat = search != null && search.material() != null;
        String matName = hasMat ? search.material().name() : "Any Material";
        // With a material set, the label reads "Material:" followed by the enum constant name;
        // otherwise it is a plain gray "Material".
        inv.setItem(11, action(Material.COMPASS, Text.mm((hasMat ? "<gold>" : "<gray>") + "Material" + (hasMat ? ": </gold><white>" + matName + "</white>" : "</gray>")), "search:material"));

    // Lore, Enchant & Seller input
    String lq = search==null? null : search.loreQuery();
    // Lore, enchant and seller texts longer than 18 characters are cut to 17 plus an ellipsis;
    // null or blank shows "(any)".
    inv.setItem(14, action(Material.BOOK, Text.mm("<gray>Lore:</gray> <white>" + (lq==null||lq.isBlank()? "(any)" : Text.escape(lq.length()>18? lq.substring(0,17)+"…" : lq)) + "</white>"), "search:lore"));
    String eq = search==null? null : search.enchantQuery();
    inv.setItem(15, action(Material.ENCHANTED_BOOK, Text.mm("<gray>Enchant:</gray> <white>" + (eq==null||eq.isBlank()? "(any)" : Text.escape(eq.length()>18? eq.substring(0,17)+"…" : eq)) + "</white>"), "search:enchant"));
    String sq = search==null? null : search.seller();
    inv.setItem(16, action(Material.PLAYER_HEAD, Text.mm("<gray>Seller:</gray> <white>" + (sq==null||sq.isBlank()? "(any)" : Text.escape(sq.length()>18? sq.substring(0,17)+"…" : sq)) + "</white>"), "search:seller"));

        // Back & Clear
        inv.setItem(18, action(Material.ARROW, plugin.getMessages().guiLabel("label-back"), "nav:back"));
        // Clear discards the whole search, not just one filter.
        inv.setItem(26, action(Material.BARRIER, Text.mm("<yellow>Clear Search</yellow>"), "search:clear"));

        player.openInventory(inv);
    }

    /**
     * Creates one button with the given display name and stores its action tag as a string under
     * the plugin's "action" key; onClick reads only that tag, so the material and name are
     * cosmetic.
     */
    private ItemStack action(Material mat, Component name, String tag) {
        ItemStack is = new ItemStack(mat);
        ItemMeta im = is.getItemMeta();
        im.displayName(name);
        im.getPersistentDataContainer().set(new NamespacedKey(plugin, "action"), PersistentDataType.STRING, tag);
        is.setItemMeta(im);
        return is;
    }
}
