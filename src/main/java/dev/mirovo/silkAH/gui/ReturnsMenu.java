/*
 * Shows, on one chest button, the number of pending returns for a target player, who may be
 * someone other than the viewer, and adds a Claim button only when viewers look at their own
 * returns. Claiming runs /ah claim and reopens the menu so the count is read again.
 */
package dev.mirovo.silkAH.gui;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.model.SearchState;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Shows how many returned items (cancelled or expired listings) wait for a player, with a Claim button.
 */
public class ReturnsMenu {
    private final SilkAH plugin;
    public ReturnsMenu(SilkAH plugin) { this.plugin = plugin; }

    public static class MenuHolder extends SubMenuHolder {
        private final UUID target;
        public MenuHolder(SilkAH plugin, int prevPage, String prevCategory, boolean prevMyOnly, SearchState search, UUID target) {
            super(plugin, prevPage, prevCategory, prevMyOnly, search);
            this.target = target;
        }

        @Override
        protected void onAction(Player p, String action) {
            if (action.equals("returns:back")) {
                backToSlimView(p);
            } else if (action.equals("returns:claim") && p.getUniqueId().equals(target)) {
                p.performCommand("ah claim");
                // Reopening builds a new holder and rereads the count after the claim.
                new ReturnsMenu(plugin).open(p, prevPage, prevCategory, prevMyOnly, search, target);
            }
        }
    }

    public void open(Player p, int prevPage, String prevCategory, boolean myOnly, SearchState search) {
        open(p, prevPage, prevCategory, myOnly, search, p.getUniqueId());
    }

    public void open(Player p, int prevPage, String prevCategory, boolean myOnly, SearchState search, UUID target) {
        Inventory inv = Bukkit.createInventory(new MenuHolder(plugin, prevPage, prevCategory, myOnly, search, target), 27, plugin.getMessages().guiTitle("title-returns"));
        int count = plugin.getListingManager().getPendingReturnsCount(target);
        // getName is null for a player this server has no name for, so the UUID text is shown
        // instead.
        String name = Bukkit.getOfflinePlayer(target).getName();
        // returns:none matches no branch of onAction, so the count button does nothing when
        // clicked.
        inv.setItem(13, ClickableMenu.button(plugin, Material.CHEST, plugin.getMessages().guiLabel("label-returns-count", Map.of(
                "count", String.valueOf(count),
                "player", name == null ? target.toString() : name)), "returns:none"));
        if (p.getUniqueId().equals(target)) {
            inv.setItem(15, ClickableMenu.button(plugin, Material.LIME_CONCRETE, plugin.getMessages().guiLabel("label-claim"), "returns:claim"));
        }
        inv.setItem(18, ClickableMenu.button(plugin, Material.ARROW, plugin.getMessages().guiLabel("label-back"), "returns:back"));
        p.openInventory(inv);
    }
}
