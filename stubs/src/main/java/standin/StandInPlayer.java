// The stand-in server's online player (stubs/): what reaches the player is printed as the README describes.
package standin;

import java.util.*;

import net.kyori.adventure.text.*;

import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Location location;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(InventoryType.CHEST, this, 27, "Ender Chest");
    /** The open menu, or null. */
    Inventory menu;

    StandInPlayer(StandInServer server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public Location getLocation() { return location; }
    @Override public World getWorld() { return location.world(); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public boolean hasPermission(String name) { return server.hasPermission(id, name); }
    @Override public boolean performCommand(String command) { return server.dispatch(this, command); }
    @Override public void sendMessage(Component message) { show("", StandInServer.plain(message)); }
    @Override public void sendActionBar(Component message) { show(" actionbar", StandInServer.plain(message)); }
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) { show(" sound", sound.name()); }

    /**
     * Bukkit calls InventoryOpenEvent and returns an InventoryView, while this stub calls no
     * event, returns nothing and only prints the menu's filled slots.
     */
    @Override public void openInventory(Inventory opened) {
        if (!server.isOnline(this)) return;
        menu = opened;
        show(" menu", opened.getTitle());
        for (int slot = 0; slot < opened.getSize(); slot++) {
            ItemStack item = opened.getItem(slot);
            if (item != null) server.print("  " + slot + " " + StandInServer.itemLine(item));
        }
    }

    /**
     * Bukkit calls InventoryCloseEvent when a menu closes, while this stub calls none and only
     * prints a line.
     */
    @Override public void closeInventory() {
        if (menu == null) return;
        menu = null;
        server.print("[" + name + " menu closed]");
    }

    /** Nothing reaches a player who left. */
    private void show(String channel, String text) {
        if (server.isOnline(this)) server.print("[" + name + channel + "] " + text);
    }
}
