/*
 * Shows every item material except air and legacy ones as 45-per-page buttons in a 54-slot chest
 * and turns a click into the next menu. open builds the page and attaches a MenuHolder that stores
 * the page number, the mode and the caller's view state (previous page, category, my-only flag,
 * search). A click reaches MenuHolder.onAction as the action string that open put on the button.
 * The action then reopens this menu one page over, returns to the search or watchlist menu, or
 * passes the picked material on. In "search" mode the material goes into the search filter; any
 * other mode treats the pick as a new watch.
 */
package dev.mirovo.silkAH.gui;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.model.SearchState;
import dev.mirovo.silkAH.util.Text;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Pages of materials to pick from: for the search's Material filter ("search" mode) or a new watch.
 */
public class MaterialPickerMenu {
    /**
     * Fills slots 0 to 44, the first five rows of the chest, and leaves the bottom row for the
     * navigation buttons.
     */
    private static final int PER_PAGE = 45;
    private final SilkAH plugin;
    public MaterialPickerMenu(SilkAH plugin) { this.plugin = plugin; }

    /**
     * Holds what a click needs in order to rebuild the surrounding menus. The inherited fields
     * keep the view the picker was opened from, so "back" and "pick" can return to it.
     */
    public static class MenuHolder extends SubMenuHolder {
        private final int page;
        private final String mode;
        public MenuHolder(SilkAH plugin, int prevPage, String prevCategory, boolean prevMyOnly, SearchState search, int page, String mode) {
            super(plugin, prevPage, prevCategory, prevMyOnly, search);
            this.page = page; this.mode = mode;
        }

        @Override
        protected void onAction(Player p, String action) {
            // Any mode other than "search", including the "watch" that the short open passes, uses
            // the watchlist branches.
            boolean searchMode = "search".equals(mode);
            if (action.equals("mp:back")) {
                if (searchMode) new SearchMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search);
                else new WatchlistMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search);
            } else if (action.equals("mp:prev")) {
                // The page is not checked here; open clamps it, so "prev" on page 0 simply redraws
                // page 0.
                new MaterialPickerMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search, null, page - 1, mode);
            } else if (action.equals("mp:next")) {
                new MaterialPickerMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search, null, page + 1, mode);
            } else if (action.startsWith("mp:pick:")) {
                Material mat = Material.valueOf(action.substring("mp:pick:".length()));
                if (searchMode) {
                    // Copies every field of the current search but replaces the material, so a
                    // null search becomes a search with only the material set.
                    SearchState next = new SearchState(search==null? null : search.query(), search==null? null : search.minPrice(), search==null? null : search.maxPrice(), search==null? null : search.sort(), mat, search==null? null : search.loreQuery(), search==null? null : search.enchantQuery(), search==null? null : search.seller());
                    // Starts the results at page 0 rather than prevPage, because the new filter
                    // changes which listings fill each page.
                    new SlimViewMenu(plugin).open(p, 0, prevCategory, prevMyOnly, next);
                } else {
                    // Opens the watch editor for the picked material with the two remaining values
                    // null; the edit menu test then shows both min and max as unset.
                    new WatchEditMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search, mat, null, null);
                }
            }
        }
    }

    /**
     * Shortcut used for a new watch: picker mode "watch", first page, no query.
     */
    public void open(Player p, int prevPage, String prevCategory, boolean myOnly, SearchState search) {
        open(p, prevPage, prevCategory, myOnly, search, null, 0, "watch");
    }

    public void open(Player p, int prevPage, String prevCategory, boolean myOnly, SearchState search, String query, int page, String mode) {
        List<Material> materials = Arrays.stream(Material.values()).filter(m -> m != Material.AIR && m.isItem() && !m.isLegacy()).toList();
        // Gives the last zero-based page. With 100 materials, (100 - 1) / 45 = 2, so pages 0 to 2
        // show "1/3", and the last page holds 10 items. An empty list gives -1 / 45 = 0 in integer
        // division, so one empty page.
        int maxPage = Math.max(0, (materials.size() - 1) / PER_PAGE);
        // Clamping keeps the subList bounds valid when prev or next would go past either end.
        page = Math.min(Math.max(0, page), maxPage);
        Inventory inv = Bukkit.createInventory(new MenuHolder(plugin, prevPage, prevCategory, myOnly, search, page, mode), 54, plugin.getMessages().guiTitle("title-material-picker"));
        int slot = 0;
        for (Material m : materials.subList(page * PER_PAGE, Math.min(materials.size(), (page + 1) * PER_PAGE))) {
            // The button's action carries the enum name, which the pick handler turns back into a
            // Material with valueOf.
            inv.setItem(slot++, ClickableMenu.button(plugin, m, Text.mm("<white>" + Text.pretty(m) + "</white>"), "mp:pick:" + m.name()));
        }
        inv.setItem(45, ClickableMenu.button(plugin, Material.ARROW, plugin.getMessages().guiLabel("label-back"), "mp:back"));
        inv.setItem(48, ClickableMenu.button(plugin, Material.ARROW, plugin.getMessages().guiLabel("label-prev"), "mp:prev"));
        // Informational only: no branch of onAction handles "mp:noop", so clicking it does
        // nothing.
        inv.setItem(49, ClickableMenu.button(plugin, Material.PAPER, plugin.getMessages().guiLabel("label-page", Map.of("current", String.valueOf(page + 1), "total", String.valueOf(maxPage + 1))), "mp:noop"));
        // Slot 50 is the "next" arrow that the menu tests click repeatedly to page through to a
        // material.
        inv.setItem(50, ClickableMenu.button(plugin, Material.ARROW, plugin.getMessages().guiLabel("label-next"), "mp:next"));
        p.openInventory(inv);
    }
}
