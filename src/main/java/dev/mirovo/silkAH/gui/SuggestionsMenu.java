/*
 * Shows a 54-slot chest of suggested materials in the first 45 slots, with a back button in slot
 * 45. Each item carries an "action" tag that the holder reads on click: the back tag returns to
 * the watchlist menu, and a pick tag opens the watch editor for that material. The caller's page,
 * category, own-only flag and search state are kept in the holder and handed to whichever menu
 * opens next.
 */
package dev.mirovo.silkAH.gui;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.model.SearchState;
import dev.mirovo.silkAH.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class SuggestionsMenu {
    private final SilkAH plugin;
    public SuggestionsMenu(SilkAH plugin){ this.plugin = plugin; }

    /**
     * The holder stores the browser state to restore on leaving; it shows no listings itself and
     * only reacts to tagged items.
     */
    public static class MenuHolder implements ClickableMenu {
        private final SilkAH plugin; private final int prevPage; private final String prevCategory; private final boolean prevMyOnly; private final SearchState search;
        public MenuHolder(SilkAH plugin, int prevPage, String prevCategory, boolean prevMyOnly, SearchState search){
            this.plugin = plugin; this.prevPage = prevPage; this.prevCategory = prevCategory; this.prevMyOnly = prevMyOnly; this.search = search;
        }
        public int getPrevPage(){ return prevPage; }
        public String getPrevCategory(){ return prevCategory; }
        public boolean isPrevMyOnly(){ return prevMyOnly; }
        public Inventory getInventory(){ return null; }
        public SearchState getSearch(){ return search; }
        @Override
        public void onClick(InventoryClickEvent event){
            if (!(event.getWhoClicked() instanceof Player p)) return;
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) return;
            // Acts on any clicked item with an action tag, whatever its slot; untagged items and
            // unknown tags do nothing.
            String action = clicked.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "action"), PersistentDataType.STRING);
            if (action == null) return;
            if (action.equals("sug:back")){
                new WatchlistMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search);
            } else if (action.startsWith("sug:pick:")){
                String matName = action.substring("sug:pick:".length());
                try {
                    // The material name comes from the tag written in open(); a name that
                    // Material.valueOf does not accept is ignored and the menu stays open.
                    Material mat = Material.valueOf(matName);
                    // The two trailing nulls open the watch editor with only the material preset.
                    new WatchEditMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search, mat, null, null);
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    public void open(Player p, int prevPage, String prevCategory, boolean myOnly, SearchState search){
        Inventory inv = Bukkit.createInventory(new MenuHolder(plugin, prevPage, prevCategory, myOnly, search), 54, plugin.getMessages().guiTitle("title-suggestions"));
        // Asks for at most 45 suggestions, and the loop below also stops at 45, so slot 45 is
        // always free for the back button.
        java.util.List<Material> mats = plugin.getSuggestionManager().topSuggestions(45);
        int i = 0;
        for (Material m : mats){
            if (i >= 45) break;
            ItemStack is = new ItemStack(m);
            ItemMeta im = is.getItemMeta();
            im.displayName(Text.mm("<white>" + Text.pretty(m) + "</white>"));
            // The tag stores the enum constant name, which valueOf in onClick parses back.
            im.getPersistentDataContainer().set(new NamespacedKey(plugin, "action"), PersistentDataType.STRING, "sug:pick:" + m.name());
            is.setItemMeta(im);
            inv.setItem(i++, is);
        }
        inv.setItem(45, button(Material.ARROW, plugin.getMessages().guiLabel("label-back"), "sug:back"));
        p.openInventory(inv);
    }

    /**
     * Creates a named item whose action tag is the given string, which onClick compares exactly.
     */
    private ItemStack button(Material m, net.kyori.adventure.text.Component name, String action) {
        ItemStack is = new ItemStack(m); ItemMeta im = is.getItemMeta(); im.displayName(name);
        im.getPersistentDataContainer().set(new NamespacedKey(plugin, "action"), PersistentDataType.STRING, action);
        is.setItemMeta(im); return is;
    }
}
