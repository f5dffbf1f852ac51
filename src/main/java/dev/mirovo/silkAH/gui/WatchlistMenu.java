/*
 * Shows a player's watch entries as a 54-slot chest menu and routes clicks from it. open puts one
 * item per entry in slots 0 to 44, each tagged with an action naming its material, and fills the
 * bottom row with back, add, suggestions and clear buttons. The MenuHolder keeps the page,
 * category, my-only flag and search state of the view the player came from, and every path out of
 * this menu passes them on. Right-clicking an entry removes it; left-clicking opens WatchEditMenu
 * prefilled with that entry's stored values.
 */
package dev.mirovo.silkAH.gui;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.model.SearchState;
import dev.mirovo.silkAH.model.WatchEntry;
import dev.mirovo.silkAH.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class WatchlistMenu {
    private final SilkAH plugin;

    public WatchlistMenu(SilkAH plugin) { this.plugin = plugin; }

    /**
     * Its only state is the return context. It keeps no copy of the entries, so each click acts on
     * the watchlist manager's current data.
     */
    public static class MenuHolder implements ClickableMenu {
        private final SilkAH plugin; private final int prevPage; private final String prevCategory; private final boolean prevMyOnly; private final SearchState search;
        public MenuHolder(SilkAH plugin, int prevPage, String prevCategory, boolean prevMyOnly, SearchState search) {
            this.plugin = plugin; this.prevPage = prevPage; this.prevCategory = prevCategory; this.prevMyOnly = prevMyOnly; this.search = search;
        }
        public int getPrevPage() { return prevPage; }
        public String getPrevCategory() { return prevCategory; }
        public boolean isPrevMyOnly() { return prevMyOnly; }
        public SearchState getSearch() { return search; }
        public Inventory getInventory() { return null; }
        /**
         * Dispatches on the exact action string. An entry action carries a material name after the
         * "watch:entry:" prefix.
         */
        @Override public void onClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player p)) return;
            ItemStack clicked = event.getCurrentItem(); if (clicked == null || !clicked.hasItemMeta()) return;
            String action = clicked.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "action"), PersistentDataType.STRING); if (action == null) return;
            // Back goes to SlimViewMenu with the saved context. Clear wipes the list, then reopens
            // this menu so it redraws empty.
            if (action.equals("watch:back")) { new SlimViewMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search); }
            else if (action.equals("watch:clear")) { plugin.getWatchlistManager().clear(p); p.sendMessage(plugin.getMessages().msg("watch.cleared")); new WatchlistMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search); }
            else if (action.equals("watch:add")) { new MaterialPickerMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search); }
            else if (action.equals("watch:suggest")) { new SuggestionsMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search); }
            else if (action.startsWith("watch:entry:")) {
                // For example "watch:entry:DIAMOND" yields DIAMOND.
                String matName = action.substring("watch:entry:".length());
                try {
                    // valueOf throws IllegalArgumentException for a name that matches no Material,
                    // and the catch below turns that into a click that does nothing.
                    Material mat = Material.valueOf(matName);
                    // A click that is neither right nor left does nothing.
                    if (event.isRightClick()) {
                        plugin.getWatchlistManager().removeWatch(p, mat);
                        p.sendMessage(plugin.getMessages().msg("watch.removed", Map.of("material", mat.name())));
                        // Reopening redraws the grid, so the removed entry disappears and later
                        // entries move to earlier slots.
                        new WatchlistMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search);
                    } else if (event.isLeftClick()) {
                        // All fields default to null, so if no watch is stored for this material
                        // the editor opens with no bounds and no filters.
                        Double min = null, max = null; String nq=null, lq=null, eq=null, seller=null;
                        java.util.Optional<WatchEntry> weOpt = plugin.getWatchlistManager().getWatch(p, mat);
                        if (weOpt.isPresent()) { WatchEntry we = weOpt.get(); min = we.getMinPrice(); max = we.getMaxPrice(); nq = we.getNameQuery(); lq = we.getLoreQuery(); eq = we.getEnchantQuery(); seller = we.getSeller(); }
                        new WatchEditMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search, mat, min, max, nq, lq, eq, seller);
                    }
                } catch (IllegalArgumentException ignored) { }
            }
        }
    }

    public void open(Player p, int prevPage, String prevCat, boolean myOnly, SearchState search) {
        Inventory inv = Bukkit.createInventory(new MenuHolder(plugin, prevPage, prevCat, myOnly, search), 54, plugin.getMessages().guiTitle("title-watchlist"));
        NamespacedKey actionKey = new NamespacedKey(plugin, "action");
        List<WatchEntry> entries = new ArrayList<>(plugin.getWatchlistManager().getWatches(p));
        int i = 0;
        for (WatchEntry w : entries) {
            // Entries past the 45th are not shown at all; this menu has no paging.
            if (i >= 45) break; // reserve bottom row for controls
            // getKey is used as the material both for the icon and for the entry's action tag.
            ItemStack is = new ItemStack(w.getKey());
            ItemMeta im = is.getItemMeta();
            im.displayName(Text.mm("<white>" + Text.pretty(w.getKey()) + "</white>"));
            List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
            lore.add(Text.mm("<gray>Min:</gray> <white>"+(w.getMinPrice()==null?"—":Text.money(w.getMinPrice()))+"</white>"));
            lore.add(Text.mm("<gray>Max:</gray> <white>"+(w.getMaxPrice()==null?"—":Text.money(w.getMaxPrice()))+"</white>"));
            // These lines check only for null, so a blank but non-null query still gets a line
            // here.
            if (w.getNameQuery()!=null) lore.add(Text.mm("<gray>Name contains:</gray> <white>"+truncate(w.getNameQuery())+"</white>"));
            if (w.getLoreQuery()!=null) lore.add(Text.mm("<gray>Lore contains:</gray> <white>"+truncate(w.getLoreQuery())+"</white>"));
            if (w.getEnchantQuery()!=null) lore.add(Text.mm("<gray>Enchant:</gray> <white>"+truncate(w.getEnchantQuery())+"</white>"));
            if (w.getSeller()!=null) lore.add(Text.mm("<gray>Seller:</gray> <white>"+truncate(w.getSeller())+"</white>"));
            lore.add(Text.mm("<yellow>Right-click</yellow> Remove"));
            im.lore(lore);
            // The material name stored here is what onClick parses back with Material.valueOf.
            im.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "watch:entry:" + w.getKey().name());
            // i advances only when an entry is placed, so entries fill slots 0, 1, 2 and onward in
            // list order.
            is.setItemMeta(im); inv.setItem(i++, is);
        }
        // The controls use slots 45, 49, 50 and 53 of the bottom row that the entry loop leaves
        // free.
        inv.setItem(45, button(Material.ARROW, plugin.getMessages().guiLabel("label-back"), "watch:back"));
        inv.setItem(49, button(Material.LIME_CONCRETE, Text.mm("<green>Add Watch</green>"), "watch:add"));
        inv.setItem(50, button(Material.COMPASS, Text.mm("<white>Suggestions</white>"), "watch:suggest"));
        inv.setItem(53, button(Material.BARRIER, Text.mm("<red>Clear Watchlist</red>"), "watch:clear"));
        p.openInventory(inv);
    }

    /**
     * Tags each button the same way as the entry items, under the shared "action" key.
     */
    private ItemStack button(Material m, net.kyori.adventure.text.Component name, String action) { ItemStack is = new ItemStack(m); ItemMeta im = is.getItemMeta(); im.displayName(name); im.getPersistentDataContainer().set(new NamespacedKey(plugin, "action"), PersistentDataType.STRING, action); is.setItemMeta(im); return is; }
    /**
     * Uses a fixed 20-character limit: a 25-character query becomes its first 19 characters plus
     * "…".
     */
    private String truncate(String s) { if (s == null) return ""; return s.length()<=20? s : s.substring(0, 19) + "…"; }
}
