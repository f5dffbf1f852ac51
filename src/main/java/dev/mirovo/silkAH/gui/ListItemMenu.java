/*
 * Builds a 27-slot menu for selling the item in the main hand, where a price button starts a chat
 * prompt, clock buttons pick a duration and Confirm runs /ah sell. The chosen price and hours live
 * only in the MenuHolder, so every change opens a fresh inventory with a new holder instead of
 * editing the open one. Back and Confirm return to the Slim view with the state the holder was
 * given.
 */
package dev.mirovo.silkAH.gui;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.manager.ChatPromptManager;
import dev.mirovo.silkAH.model.SearchState;
import dev.mirovo.silkAH.util.Text;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Lists the item in the main hand: price typed in chat, a duration, confirm.
 */
public class ListItemMenu {
    /**
     * Hour choices offered as buttons; open shows only those inside the player's minimum and
     * maximum duration.
     */
    private static final int[] DURATIONS = {1, 6, 12, 24, 48};
    private final SilkAH plugin;
    public ListItemMenu(SilkAH plugin) { this.plugin = plugin; }

    public static class MenuHolder extends SubMenuHolder {
        /**
         * Null until a price has been entered; Confirm refuses a null or non-positive price.
         */
        private final Double price;
        private final int hours;
        public MenuHolder(SilkAH plugin, int prevPage, String prevCategory, boolean prevMyOnly, SearchState search, Double price, int hours) {
            super(plugin, prevPage, prevCategory, prevMyOnly, search);
            this.price = price; this.hours = hours;
        }
        public Double getPrice() { return price; }
        public int getHours() { return hours; }

        @Override
        protected void onAction(Player p, String action) {
            if (action.equals("list:back")) {
                backToSlimView(p);
            } else if (action.equals("list:price")) {
                // Passes this holder, which carries the chosen hours, to the chat prompt together
                // with the Slim view state.
                plugin.getChatPromptManager().request(p, ChatPromptManager.PromptType.LIST_PRICE, prevPage, prevCategory, prevMyOnly, search, this);
            } else if (action.startsWith("list:hours:")) {
                // The suffix is the hour count that open wrote into the button's action, e.g.
                // list:hours:12 gives 12.
                int h = Integer.parseInt(action.substring("list:hours:".length()));
                new ListItemMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search, price, h);
            } else if (action.equals("list:confirm")) {
                if (price == null || price <= 0) {
                    p.sendMessage(plugin.getMessages().msg("invalid-price"));
                    return;
                }
                // Same checks and messages as /ah sell
                p.performCommand("ah sell " + price + " " + hours);
                backToSlimView(p);
            }
        }
    }

    public void open(Player p, int prevPage, String prevCategory, boolean myOnly, SearchState search) {
        // Clamps the default duration into the player's range: with min 1, max 24 and default 48,
        // min(24, 48) is 24 and max(1, 24) keeps 24; when min exceeds max, min wins.
        int hours = Math.max(plugin.getLimitManager().getMinDurationHours(p),
                Math.min(plugin.getLimitManager().getMaxDurationHours(p), plugin.getLimitManager().getDefaultDurationHours(p)));
        open(p, prevPage, prevCategory, myOnly, search, null, hours);
    }

    public void open(Player p, int prevPage, String prevCategory, boolean myOnly, SearchState search, Double price, int hours) {
        Inventory inv = Bukkit.createInventory(new MenuHolder(plugin, prevPage, prevCategory, myOnly, search, price, hours), 27, plugin.getMessages().guiTitle("title-list"));
        ItemStack inHand = p.getInventory().getItemInMainHand();
        // Only a copy of the held item is shown; an empty hand leaves slot 4 blank.
        if (inHand.getType() != Material.AIR) inv.setItem(4, inHand.clone());
        inv.setItem(11, ClickableMenu.button(plugin, Material.GOLD_INGOT, plugin.getMessages().guiLabel("label-set-price",
                Map.of("price", price == null ? "-" : Text.money(price))), "list:price"));
        inv.setItem(15, ClickableMenu.button(plugin, Material.LIME_CONCRETE, plugin.getMessages().guiLabel("label-confirm"), "list:confirm"));
        int minH = plugin.getLimitManager().getMinDurationHours(p);
        int maxH = plugin.getLimitManager().getMaxDurationHours(p);
        // Clock buttons fill slots from 20 onward without gaps, so all five durations use slots 20
        // to 24 and hidden ones shift the rest left.
        int slot = 20;
        for (int h : DURATIONS) {
            if (h < minH || h > maxH) continue;
            // If hours is not one of DURATIONS, no clock is highlighted, yet Confirm still sends
            // that hours value.
            boolean selected = h == hours;
            inv.setItem(slot++, ClickableMenu.button(plugin, Material.CLOCK, Text.mm((selected ? "<gold>" : "<gray>") + h + "h" + (selected ? "</gold>" : "</gray>")), "list:hours:" + h));
        }
        inv.setItem(18, ClickableMenu.button(plugin, Material.ARROW, plugin.getMessages().guiLabel("label-back"), "list:back"));
        p.openInventory(inv);
    }
}
