/*
 * Keeps, for each material, a rolling window of the last 40 recorded sale prices. The window is
 * rebuilt at startup by replaying the price_history table oldest first, and each new sale appends
 * a row to that table. getStats sorts a copy of the window to report the median, lowest and
 * highest price and the number of entries.
 */
package dev.mirovo.silkAH.manager;

import dev.mirovo.silkAH.model.PriceStats;
import dev.mirovo.silkAH.storage.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * Tracks historical sale prices per material and exposes quick stats
 * (median, low, high).
 */
public class PriceHistoryManager {
    private final Database db;
    /**
     * Each deque holds prices oldest first. A sale of quantity n adds n copies of its price, and
     * entries are trimmed from the front so at most 40 remain.
     */
    private final Map<Material, Deque<Double>> history = new HashMap<>();

    public PriceHistoryManager(Database db) {
        this.db = db;
        load();
    }

    private void load() {
        try (Connection conn = db.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM price_history ORDER BY timestamp ASC")) {
            while (rs.next()) {
                try {
                    // Rows with an unknown material name or unreadable values are skipped without
                    // logging.
                    Material mat = Material.valueOf(rs.getString("material"));
                    double price = rs.getDouble("price");
                    int qty = rs.getInt("quantity");
                    Deque<Double> q = history.computeIfAbsent(mat, k -> new ArrayDeque<>());
                    // Append price qty times, preserve 40-size cap
                    for (int i = 0; i < qty; i++) q.addLast(price);
                    while (q.size() > 40) q.removeFirst();
                } catch (Exception ignored) {}
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A qty below 1 still adds one copy to memory, but the row stores qty exactly as given.
     */
    public void recordSale(Material key, double price, int qty) {
        Deque<Double> q = history.computeIfAbsent(key, k -> new ArrayDeque<>());
        for (int i = 0; i < Math.max(1, qty); i++) q.addLast(price);
        while (q.size() > 40) q.removeFirst();
        // Persist last observed price with quantity
        try (Connection conn = db.connect(); PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO price_history (material, price, quantity, timestamp) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, key.name());
            ps.setDouble(2, price);
            ps.setInt(3, qty);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public PriceStats getStats(Material key) {
        Deque<Double> q = history.get(key);
        // An unknown material or an empty window gives zeros for every price and a count of 0.
        if (q == null || q.isEmpty()) return new PriceStats(0.0, 0.0, 0.0, 0);
        double[] arr = q.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        // Index length / 2 takes the upper middle value for an even count; for example, for 2, 4,
        // 6, 8 the median is 6.
        double median = arr[arr.length / 2];
        double low = arr[0];
        double high = arr[arr.length - 1];
        return new PriceStats(median, low, high, arr.length);
    }
}
