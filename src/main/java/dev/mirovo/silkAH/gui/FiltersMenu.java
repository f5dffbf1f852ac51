/*
 * Shows a 27-slot filter picker and turns each click into a fresh SlimViewMenu open. Every button
 * stores a "k:v" string under the "filters" key; onClick splits it back apart and either picks a
 * category, flips the my-listings flag, goes back or clears all filters. The MenuHolder remembers
 * the page, category and flag the player arrived with. Every path except back restarts at page 0,
 * and every path passes a null search state, so a search in progress is not carried through this
 * menu.
 */
package dev.mirovo.silkAH.gui;

import dev.mirovo.silkAH.SilkAH;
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

/**
 * A simple GUI for setting filters like category or "My Listings".
 */
public class FiltersMenu {

    private final SilkAH plugin;

    public static class MenuHolder implements ClickableMenu {
        private final SilkAH plugin;
        /**
         * Read only by the back action; the other actions reset to page 0.
         */
        private final int prevPage;
        private final String categoryKey;
        private final boolean myOnly;

        public MenuHolder(SilkAH plugin, int prevPage, String categoryKey, boolean myOnly) {
            this.plugin = plugin;
            this.prevPage = prevPage;
            this.categoryKey = categoryKey;
            this.myOnly = myOnly;
        }

        public int getPrevPage() { return prevPage; }
        public String getCategoryKey() { return categoryKey; }
        public boolean isMyOnly() { return myOnly; }

        @Override
        public Inventory getInventory() { return null; }

        @Override
        public void onClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player p)) return;
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) return;
            String tag = clicked.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "filters"), PersistentDataType.STRING);
            // Items without the filters tag, or with an empty one, are ignored.
            if (tag == null || tag.isEmpty()) return;

            // The limit of 2 splits only at the first colon: "cat:tools" gives k "cat" and v
            // "tools", and any later colons stay inside v.
            String[] parts = tag.split(":", 2);
            String k = parts.length > 0 ? parts[0] : "";
            String v = parts.length > 1 ? parts[1] : "";

            if ("cat".equalsIgnoreCase(k)) {
                String newKey = v;
                // Choosing the category that is already active (compared case-insensitively)
                // clears it, so each category button toggles.
                if (newKey != null && newKey.equalsIgnoreCase(this.categoryKey)) newKey = null; // toggle off
                // Page goes back to 0 because a new filter changes which listings fill each page.
                new SlimViewMenu(plugin).open(p, 0, newKey, this.myOnly, null);
            } else if ("toggle".equalsIgnoreCase(k) && "myOnly".equalsIgnoreCase(v)) {
                new SlimViewMenu(plugin).open(p, 0, this.categoryKey, !this.myOnly, null);
            } else if ("nav".equalsIgnoreCase(k) && "back".equalsIgnoreCase(v)) {
                // Back keeps the arrival page as well as the current filters.
                new SlimViewMenu(plugin).open(p, this.prevPage, this.categoryKey, this.myOnly, null);
            } else if ("nav".equalsIgnoreCase(k) && "clear".equalsIgnoreCase(v)) {
                // Clear drops the category and turns my-listings off in one step.
                new SlimViewMenu(plugin).open(p, 0, null, false, null);
            }
        }
    }

    public FiltersMenu(SilkAH plugin) { this.plugin = plugin; }

    public void open(Player player, int prevPage, String categoryKey, boolean myOnly) {
        int size = 27;
        String title = plugin.getMessages().guiTitle("title-filters");
        Inventory inv = Bukkit.createInventory(new MenuHolder(plugin, prevPage, categoryKey, myOnly), size, title);

        // Categories
        boolean toolsSel = "tools".equalsIgnoreCase(categoryKey);
        // Each selected flag decides gold versus gray for its button; the case-insensitive match
        // lets a key such as "Tools" still highlight.
        boolean armorSel = "armor".equalsIgnoreCase(categoryKey);
        boolean blocksSel = "blocks".equalsIgnoreCase(categoryKey);
        boolean miscSel = "misc".equalsIgnoreCase(categoryKey);
        inv.setItem(10, named(Material.IRON_PICKAXE, Text.mm((toolsSel?"<gold>":"<gray>")+"Tools"+(toolsSel?"</gold>":"</gray>")), "cat", "tools"));
        inv.setItem(11, named(Material.DIAMOND_CHESTPLATE, Text.mm((armorSel?"<gold>":"<gray>")+"Armor"+(armorSel?"</gold>":"</gray>")), "cat", "armor"));
        inv.setItem(12, named(Material.GOLD_BLOCK, Text.mm((blocksSel?"<gold>":"<gray>")+"Blocks"+(blocksSel?"</gold>":"</gray>")), "cat", "blocks"));
        inv.setItem(13, named(Material.CHEST, Text.mm((miscSel?"<gold>":"<gray>")+"Misc"+(miscSel?"</gold>":"</gray>")), "cat", "misc"));

        // My listings toggle
        inv.setItem(16, named(Material.PLAYER_HEAD, Text.mm(myOnly?"<gold>My Listings</gold>":"<gray>My Listings</gray>"), "toggle", "myOnly"));

        // Back
        inv.setItem(18, named(Material.ARROW, Text.mm("<white>Back</white>"), "nav", "back"));
        // Clear
        inv.setItem(26, named(Material.BARRIER, Text.mm("<yellow>Clear Filters</yellow>"), "nav", "clear"));

        player.openInventory(inv);
    }

    /**
     * Builds the tag as k + ":" + v; k must contain no colon, since onClick splits at the first
     * one.
     */
    private ItemStack named(Material mat, Component name, String k, String v) {
        ItemStack is = new ItemStack(mat);
        ItemMeta im = is.getItemMeta();
        im.displayName(name);
        im.getPersistentDataContainer().set(new NamespacedKey(plugin, "filters"), PersistentDataType.STRING, k+":"+v);
        is.setItemMeta(im);
        return is;
    }
}
