// Stand-in for the Paper API's org.bukkit.inventory.ItemStack (stubs/): what SilkAH and the stand-in server call.
package org.bukkit.inventory;

import java.io.*;
import java.util.*;

import net.kyori.adventure.text.minimessage.*;

import org.bukkit.*;
import org.bukkit.enchantments.*;
import org.bukkit.inventory.meta.*;
import org.bukkit.persistence.*;

public class ItemStack implements Cloneable {
    private static final MiniMessage MM = MiniMessage.miniMessage();
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * True whenever a meta was set, even an empty one; Bukkit's hasItemMeta is false for meta with
     * nothing in it.
     */
    public boolean hasItemMeta() { return meta != null; }

    /** A copy of the meta (a new one when the stack has none); null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta != null ? meta.clone() : type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    /**
     * Always returns true; Bukkit returns false when the meta does not suit the item type.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** Same type and meta, any amount. */
    public boolean isSimilar(ItemStack other) { return other != null && other.type == type && Objects.equals(other.meta, meta); }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Type, amount, then lists of strings: display name, lore (MiniMessage), enchantments, persistent data. */
    public byte[] serializeAsBytes() {
        if (type == Material.AIR) throw new IllegalArgumentException("Cannot serialize an empty ItemStack");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(meta != null);
            if (meta == null) return bytes.toByteArray();
            // Only the display name, lore, enchantments and persistent data as strings are kept,
            // so any other meta is lost, unlike Paper's serialization, which keeps the whole item.
            List<String> data = new ArrayList<>();
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.getKeys().forEach(k -> data.addAll(List.of(k.toString(), pdc.get(k, PersistentDataType.STRING))));
            for (List<String> list : List.of(meta.hasDisplayName() ? List.of(MM.serialize(meta.displayName())) : List.<String>of(),
                    meta.lore() == null ? List.<String>of() : meta.lore().stream().map(MM::serialize).toList(),
                    meta.getEnchants().entrySet().stream().map(e -> e.getKey().getKey() + " " + e.getValue()).toList(), data)) {
                out.writeInt(list.size());
                for (String s : list) out.writeUTF(s);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (!in.readBoolean()) return item;
            List<List<String>> lists = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                List<String> list = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) list.add(in.readUTF());
                lists.add(list);
            }
            ItemMeta meta = item.getItemMeta();
            lists.get(0).forEach(name -> meta.displayName(MM.deserialize(name)));
            meta.lore(lists.get(1).stream().map(MM::deserialize).toList());
            for (String e : lists.get(2)) {
                meta.addEnchant(Enchantment.getByKey(NamespacedKey.fromString(e.split(" ")[0])), Integer.parseInt(e.split(" ")[1]), true);
            }
            List<String> data = lists.get(3);
            for (int i = 0; i < data.size(); i += 2) {
                meta.getPersistentDataContainer().set(NamespacedKey.fromString(data.get(i)), PersistentDataType.STRING, data.get(i + 1));
            }
            item.setItemMeta(meta);
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a serialized ItemStack", e);
        }
    }
}
