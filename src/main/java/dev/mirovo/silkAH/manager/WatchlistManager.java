/*
 * Keeps each player's auction watches in memory, keyed by player UUID, and mirrors them to a
 * watches table. The constructor loads every row once; each later change edits the in-memory list
 * and then calls save for that one player, which rewrites all of that player's rows. notifyMatches
 * is the read path: for a new listing it tests every stored entry and messages online players
 * whose entry matches. Lookups and removals compare entries by material alone, so a null material
 * acts as its own key.
 */
package dev.mirovo.silkAH.manager;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.model.Listing;
import dev.mirovo.silkAH.model.WatchEntry;
import dev.mirovo.silkAH.storage.Database;
import dev.mirovo.silkAH.util.Text;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class WatchlistManager {
    private final SilkAH plugin;
    private final Database db;
    /**
     * A key is present only while its list has at least one entry, since every mutator either adds
     * to the list or drops the key once it empties.
     */
    private final Map<UUID, List<WatchEntry>> watches = new HashMap<>();

    public WatchlistManager(SilkAH plugin, Database db) {
        this.plugin = plugin;
        this.db = db;
        load();
    }

    private void load() {
        try (Connection conn = db.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM watches")) {
            while (rs.next()) {
                // A row whose UUID or material name fails to parse throws
                // IllegalArgumentException, which is printed and skips only that row.
                try {
                    UUID u = UUID.fromString(rs.getString("player"));
                    String matStr = rs.getString("material");
                    // A NULL material column becomes a null key, which WatchEntry.matches treats
                    // as any material.
                    Material mat = matStr == null ? null : Material.valueOf(matStr);
                    // getObject is checked first because getDouble returns 0 for SQL NULL, which
                    // would turn an absent bound into a real bound of 0.
                    Double min = rs.getObject("min") != null ? rs.getDouble("min") : null;
                    Double max = rs.getObject("max") != null ? rs.getDouble("max") : null;

                    String nameQ = rs.getString("name_q");
                    String loreQ = rs.getString("lore_q");
                    String enchantQ = rs.getString("enchant_q");
                    String sellerQ = rs.getString("seller_q");

                    watches.computeIfAbsent(u, k -> new ArrayList<>())
                            .add(new WatchEntry(mat, min, max, nameQ, loreQ, enchantQ, sellerQ));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes all of the player's rows, then batch-inserts the current list; a missing or empty
     * list leaves no rows, which is how removals and clear reach the database. SQL failures are
     * printed and the in-memory state is left as it is.
     */
    private void save(UUID player) {
        try (Connection conn = db.connect()) {
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM watches WHERE player = ?")) {
                ps.setString(1, player.toString());
                ps.executeUpdate();
            }
            List<WatchEntry> list = watches.get(player);
            if (list == null || list.isEmpty()) return;
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO watches (player, material, min, max, name_q, lore_q, enchant_q, seller_q) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (WatchEntry w : list) {
                    ps.setString(1, player.toString());
                    ps.setString(2, w.getKey() == null ? null : w.getKey().name());
                    // setObject passes null bounds through as SQL NULL, matching how load reads
                    // them back.
                    ps.setObject(3, w.getMinPrice());
                    ps.setObject(4, w.getMaxPrice());
                    ps.setString(5, w.getNameQuery());
                    ps.setString(6, w.getLoreQuery());
                    ps.setString(7, w.getEnchantQuery());
                    ps.setString(8, w.getSeller());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        } catch (SQLException e) { e.printStackTrace(); }
    }

    /**
     * Duplicates are not checked, so adding the same material twice stores two entries.
     */
    public void addWatch(Player player, Material key, Double minPrice, Double maxPrice) {
        watches.computeIfAbsent(player.getUniqueId(), u -> new ArrayList<>())
                .add(new WatchEntry(key, minPrice, maxPrice));
        save(player.getUniqueId());
    }

    public void addWatch(Player player, WatchEntry entry) {
        watches.computeIfAbsent(player.getUniqueId(), u -> new ArrayList<>()).add(entry);
        save(player.getUniqueId());
    }

    public boolean removeWatch(Player player, Material key) {
        List<WatchEntry> list = watches.get(player.getUniqueId());
        if (list == null) return false;
        // Removes every entry with this material, not just the first, and still saves even when
        // nothing matched.
        boolean removed = list.removeIf(w -> w.getKey() == key);
        if (list.isEmpty()) watches.remove(player.getUniqueId());
        save(player.getUniqueId());
        return removed;
    }

    public boolean hasWatch(Player player, Material key) {
        List<WatchEntry> list = watches.get(player.getUniqueId());
        if (list == null) return false;
        for (WatchEntry w : list) if (w.getKey() == key) return true;
        return false;
    }

    public Optional<WatchEntry> getWatch(Player player, Material key) {
        List<WatchEntry> list = watches.get(player.getUniqueId());
        if (list == null) return Optional.empty();
        for (WatchEntry w : list) if (w.getKey() == key) return Optional.of(w);
        return Optional.empty();
    }

    /**
     * Returns the new state: false after removing all entries for the material, true after adding
     * one with no price bounds.
     */
    public boolean toggle(Player player, Material key) {
        if (hasWatch(player, key)) {
            removeWatch(player, key);
            return false;
        } else {
            addWatch(player, key, null, null);
            return true;
        }
    }

    public List<WatchEntry> getWatches(Player player) {
        // The view wraps the live list, so it shows later changes but cannot make them; players
        // without watches get an empty list.
        return Collections.unmodifiableList(watches.getOrDefault(player.getUniqueId(), List.of()));
    }

    public void clear(Player player) {
        watches.remove(player.getUniqueId());
        save(player.getUniqueId());
    }

    /**
     * Replaces all entries for the material with one holding only price bounds, so text queries on
     * the old entries are dropped.
     */
    public void updateWatch(Player player, Material key, Double min, Double max) {
        List<WatchEntry> list = watches.computeIfAbsent(player.getUniqueId(), u -> new ArrayList<>());
        list.removeIf(w -> w.getKey() == key);
        list.add(new WatchEntry(key, min, max));
        save(player.getUniqueId());
    }

    public void updateWatch(Player player, WatchEntry entry) {
        List<WatchEntry> list = watches.computeIfAbsent(player.getUniqueId(), u -> new ArrayList<>());
        list.removeIf(w -> w.getKey() == entry.getKey());
        list.add(entry);
        save(player.getUniqueId());
    }

    /**
     * Returns at once when notifications.enabled is false and skips players whose own setting is
     * off. Offline players are skipped, and a player with several matching entries gets one
     * message per entry.
     */
    public void notifyMatches(Listing listing) {
        if (!plugin.getConfig().getBoolean("notifications.enabled", true)) return;
        for (var e : watches.entrySet()) {
            UUID uuid = e.getKey();
            if (!plugin.getSettingsManager().isNotificationsEnabled(uuid)) continue;
            for (WatchEntry w : e.getValue()) {
                if (!w.matches(listing)) continue;
                Player p = plugin.getServer().getPlayer(uuid);
                if (p != null) {
                    p.sendMessage(plugin.getMessages().msg("watch.notify", Map.of(
                            "material", listing.getItem().getType().name(),
                            "price", Text.money(listing.getPrice())
                    )));
                    if (plugin.getConfig().getBoolean("gui.sounds", true)) {
                        // Sound errors are swallowed so one failing call does not stop the loop
                        // over the remaining entries and players.
                        try { p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.7f, 1.6f); } catch (Throwable ignored) {}
                    }
                }
            }
        }
    }
}
