/*
 * Builds and handles a 54-slot chest menu for editing one watch entry: a material plus optional
 * min and max price bounds and optional name, lore, enchant and seller text filters. open renders
 * the current values into a header icon at slot 4 and lays out buttons whose persistent-data
 * "action" tag encodes what a click does. The MenuHolder set as the inventory's holder carries
 * every value as an immutable snapshot, together with the page, category, my-only flag and search
 * state to return to. Each click reopens the menu with a new snapshot, hands the holder to the
 * chat prompt manager for free text, saves through the watchlist manager, or returns to the
 * watchlist.
 */
package dev.mirovo.silkAH.gui;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.manager.ChatPromptManager;
import dev.mirovo.silkAH.model.SearchState;
import dev.mirovo.silkAH.model.WatchEntry;
import dev.mirovo.silkAH.util.Text;

import java.util.ArrayList;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds nothing but the plugin reference; each open call builds a fresh inventory and a fresh
 * holder.
 */
public class WatchEditMenu {
    private final SilkAH plugin;
    public WatchEditMenu(SilkAH plugin) { this.plugin = plugin; }

    /**
     * Carries the edit state between clicks. Its fields are final, so a change is applied by
     * opening a new menu with a new holder, not by changing this one.
     */
    public static class MenuHolder implements ClickableMenu {
        /**
         * The prev* fields and search are never edited here; they are only passed on so back, save
         * and the chat prompts can return the player to the same watchlist context. A null min,
         * max or text filter means that constraint is unset.
         */
        private final SilkAH plugin; private final int prevPage; private final String prevCategory; private final boolean prevMyOnly; private final SearchState search; private final Material material; private final Double min; private final Double max; private final String nameQuery; private final String loreQuery; private final String enchantQuery; private final String seller;
        public MenuHolder(SilkAH plugin, int prevPage, String prevCategory, boolean prevMyOnly, SearchState search, Material material, Double min, Double max, String nameQuery, String loreQuery, String enchantQuery, String seller) {
            this.plugin = plugin; this.prevPage = prevPage; this.prevCategory = prevCategory; this.prevMyOnly = prevMyOnly; this.search = search; this.material = material; this.min = min; this.max = max; this.nameQuery = nameQuery; this.loreQuery = loreQuery; this.enchantQuery = enchantQuery; this.seller = seller;
        }
        public int getPrevPage() { return prevPage; }
        public String getPrevCategory() { return prevCategory; }
        public boolean isPrevMyOnly() { return prevMyOnly; }
        public SearchState getSearch() { return search; }
        public Material getMaterial() { return material; }
        public Double getMin() { return min; }
        public Double getMax() { return max; }
        public String getNameQuery() { return nameQuery; }
        public String getLoreQuery() { return loreQuery; }
        public String getEnchantQuery() { return enchantQuery; }
        public String getSeller() { return seller; }
        public Inventory getInventory() { return null; }
        /**
         * Reads the clicked item's "action" tag, ignores anything whose first colon-separated part
         * is not "watchedit", and dispatches on the second part.
         */
        @Override public void onClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player p)) return;
            ItemStack clicked = event.getCurrentItem(); if (clicked == null || !clicked.hasItemMeta()) return;
            String action = clicked.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "action"), PersistentDataType.STRING); if (action == null) return;
            // For example "watchedit:min:500" splits into watchedit, min and 500, while
            // "watchedit:back" has no third part, so val becomes the empty string.
            String[] parts = action.split(":");
            if (!"watchedit".equalsIgnoreCase(parts[0])) return;
            String field = parts.length>1? parts[1] : ""; String val = parts.length>2? parts[2] : "";
            // Working copies start from the snapshot, so any field this click does not touch
            // carries over unchanged into the reopened menu. Save writes the snapshot fields
            // directly, and these already hold every earlier click because each click reopened the
            // menu with its values.
            Double nMin = min; Double nMax = max; String nName = nameQuery; String nLore = loreQuery; String nEnch = enchantQuery; String nSeller = seller;
            if ("min".equalsIgnoreCase(field)) {
                // A value that is neither "null" nor "anvil" is parsed as a number; if parsing
                // fails, the catch leaves nMin at its previous value and the menu is simply
                // redrawn.
                if ("null".equalsIgnoreCase(val)) nMin = null; else if ("anvil".equalsIgnoreCase(val)) {
                    // Free-form input goes through the chat prompt manager, which receives this
                    // holder so the other values can be restored afterwards. Returning here skips
                    // the reopen at the end of the method.
                    plugin.getChatPromptManager().request(p, ChatPromptManager.PromptType.WATCH_MIN, prevPage, prevCategory, prevMyOnly, search, this); return;
                } else { try { nMin = Double.parseDouble(val); } catch (NumberFormatException ignored) {} }
            } else if ("max".equalsIgnoreCase(field)) {
                if ("null".equalsIgnoreCase(val)) nMax = null; else if ("anvil".equalsIgnoreCase(val)) {
                    // Handled the same way as the min branch, for the upper bound.
                    plugin.getChatPromptManager().request(p, ChatPromptManager.PromptType.WATCH_MAX, prevPage, prevCategory, prevMyOnly, search, this); return;
                } else { try { nMax = Double.parseDouble(val); } catch (NumberFormatException ignored) {} }
            } else if ("name".equalsIgnoreCase(field)) { plugin.getChatPromptManager().request(p, ChatPromptManager.PromptType.WATCH_NAME, prevPage, prevCategory, prevMyOnly, search, this); return; }
            else if ("lore".equalsIgnoreCase(field)) { plugin.getChatPromptManager().request(p, ChatPromptManager.PromptType.WATCH_LORE, prevPage, prevCategory, prevMyOnly, search, this); return; }
            else if ("enchant".equalsIgnoreCase(field)) { plugin.getChatPromptManager().request(p, ChatPromptManager.PromptType.WATCH_ENCHANT, prevPage, prevCategory, prevMyOnly, search, this); return; }
            else if ("seller".equalsIgnoreCase(field)) { plugin.getChatPromptManager().request(p, ChatPromptManager.PromptType.WATCH_SELLER, prevPage, prevCategory, prevMyOnly, search, this); return; }
            else if ("back".equalsIgnoreCase(field)) { new WatchlistMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search); return; }
            else if ("save".equalsIgnoreCase(field)) { plugin.getWatchlistManager().updateWatch(p, new WatchEntry(material, min, max, nameQuery, loreQuery, enchantQuery, seller)); p.sendMessage(plugin.getMessages().msg("watch.added", Map.of("material", material.name(), "min", min==null?"-":Text.money(min), "max", max==null?"-":Text.money(max)))); new WatchlistMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search); return; }
            // Reached for preset price clicks and for any unrecognised field. Both redraw the menu
            // with the working copies.
            new WatchEditMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search, material, nMin, nMax, nName, nLore, nEnch, nSeller);
        }
    }
    /**
     * Overload for a watch with only a price range: all four text filters start unset.
     */
    public void open(Player p, int prevPage, String prevCategory, boolean myOnly, SearchState search, Material mat, Double min, Double max) { open(p, prevPage, prevCategory, myOnly, search, mat, min, max, null, null, null, null); }
    public void open(Player p, int prevPage, String prevCategory, boolean myOnly, SearchState search, Material mat, Double min, Double max, String nameQuery, String loreQuery, String enchantQuery, String seller) {
        // The holder snapshot is created here, so reopening with new arguments is how every state
        // change is recorded.
        Inventory inv = Bukkit.createInventory(new MenuHolder(plugin, prevPage, prevCategory, myOnly, search, mat, min, max, nameQuery, loreQuery, enchantQuery, seller), 54, plugin.getMessages().guiTitle("title-watch-edit"));
        // The header icon is an item of the watched material itself, named with its pretty form.
        ItemStack icon = new ItemStack(mat); var meta = icon.getItemMeta(); meta.displayName(Text.mm("<white>"+Text.pretty(mat)+"</white>"));
        java.util.List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
        // An unset bound shows a dash in place of a money value.
        lore.add(Text.mm("<gray>Min:</gray> <white>"+(min==null?"—":Text.money(min))+"</white>"));
        lore.add(Text.mm("<gray>Max:</gray> <white>"+(max==null?"—":Text.money(max))+"</white>"));
        // A text filter is listed only when it is non-blank, and is cut to at most 24 characters.
        if (nameQuery!=null && !nameQuery.isBlank()) lore.add(Text.mm("<gray>Name contains:</gray> <white>"+truncate(nameQuery,24)+"</white>"));
        if (loreQuery!=null && !loreQuery.isBlank()) lore.add(Text.mm("<gray>Lore contains:</gray> <white>"+truncate(loreQuery,24)+"</white>"));
        if (enchantQuery!=null && !enchantQuery.isBlank()) lore.add(Text.mm("<gray>Enchant:</gray> <white>"+truncate(enchantQuery,24)+"</white>"));
        if (seller!=null && !seller.isBlank()) lore.add(Text.mm("<gray>Seller:</gray> <white>"+truncate(seller,24)+"</white>"));
        meta.lore(lore); icon.setItemMeta(meta); inv.setItem(4, icon);
        // Name/Lore/Enchant/Seller text inputs
        inv.setItem(10, btn(Material.NAME_TAG, Text.mm("<white>Set Name…</white>"), "watchedit:name:anvil"));
        inv.setItem(12, btn(Material.BOOK, Text.mm("<white>Set Lore…</white>"), "watchedit:lore:anvil"));
        inv.setItem(14, btn(Material.ENCHANTED_BOOK, Text.mm("<white>Set Enchant…</white>"), "watchedit:enchant:anvil"));
        inv.setItem(16, btn(Material.PLAYER_HEAD, Text.mm("<white>Set Seller…</white>"), "watchedit:seller:anvil"));
        // Min presets
        inv.setItem(19, btn(Material.GRAY_DYE, labelPreset("None", min==null), "watchedit:min:null"));
        // In each preset row the button matching the current value is drawn gold and the others
        // gray. equalsVal compares within a small tolerance, so a min of 1000.0 lights up the "1k"
        // button.
        inv.setItem(20, btn(Material.IRON_NUGGET, labelPreset("100", equalsVal(min,100.0)), "watchedit:min:100"));
        inv.setItem(21, btn(Material.GOLD_NUGGET, labelPreset("500", equalsVal(min,500.0)), "watchedit:min:500"));
        inv.setItem(22, btn(Material.EMERALD, labelPreset("1k", equalsVal(min,1000.0)), "watchedit:min:1000"));
        inv.setItem(23, btn(Material.DIAMOND, labelPreset("5k", equalsVal(min,5000.0)), "watchedit:min:5000"));
        inv.setItem(24, btn(Material.NETHERITE_INGOT, Text.mm("<white>Set Min…</white>"), "watchedit:min:anvil"));
        // Max presets
        inv.setItem(28, btn(Material.GRAY_DYE, labelPreset("None", max==null), "watchedit:max:null"));
        // The max row repeats the min row one row lower, with the same preset values and tags.
        inv.setItem(29, btn(Material.IRON_NUGGET, labelPreset("100", equalsVal(max,100.0)), "watchedit:max:100"));
        inv.setItem(30, btn(Material.GOLD_NUGGET, labelPreset("500", equalsVal(max,500.0)), "watchedit:max:500"));
        inv.setItem(31, btn(Material.EMERALD, labelPreset("1k", equalsVal(max,1000.0)), "watchedit:max:1000"));
        inv.setItem(32, btn(Material.DIAMOND, labelPreset("5k", equalsVal(max,5000.0)), "watchedit:max:5000"));
        inv.setItem(33, btn(Material.NETHERITE_INGOT, Text.mm("<white>Set Max…</white>"), "watchedit:max:anvil"));
        // Controls
        inv.setItem(45, btn(Material.ARROW, plugin.getMessages().guiLabel("label-back"), "watchedit:back"));
        // Save stores the snapshot as a WatchEntry for this material, sends the "watch.added"
        // message with dashes for unset bounds, and returns to the watchlist.
        inv.setItem(49, btn(Material.LIME_CONCRETE, Text.mm("<green>Save Watch</green>"), "watchedit:save"));
        p.openInventory(inv);
    }

    /**
     * Null never matches; otherwise values within 0.0001 count as equal, which avoids comparing
     * doubles exactly.
     */
    private boolean equalsVal(Double a, double b) { return a != null && Math.abs(a - b) < 0.0001; }
    /**
     * Wraps the label in gold MiniMessage tags when selected and gray ones otherwise.
     */
    private net.kyori.adventure.text.Component labelPreset(String name, boolean selected) { return Text.mm((selected? "<gold>" : "<gray>") + name + (selected? "</gold>" : "</gray>")); }
    /**
     * Each button stores its action string under the plugin's "action" key, which onClick reads
     * back.
     */
    private ItemStack btn(Material m, net.kyori.adventure.text.Component name, String action) { ItemStack is = new ItemStack(m); var im = is.getItemMeta(); im.displayName(name); im.getPersistentDataContainer().set(new NamespacedKey(plugin, "action"), PersistentDataType.STRING, action); is.setItemMeta(im); return is; }
    /**
     * Keeps max-1 characters and appends an ellipsis, so the result is at most max characters:
     * with max 24, a 30-character query becomes its first 23 characters plus "…". Math.max keeps
     * the end index from going negative when max is 0.
     */
    private String truncate(String s, int max) { if (s == null) return ""; return s.length()<=max? s : s.substring(0, Math.max(0, max-1)) + "…"; }
}
