/*
 * Counts, for each seller, how many listings were sold, cancelled and expired. The counts live in
 * a memory map loaded once from the reputation table. Each record call raises one counter and
 * writes all three counts back in a single upsert. score turns the three counts into one weighted
 * number.
 */
package dev.mirovo.silkAH.manager;

import dev.mirovo.silkAH.storage.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maintains seller reputation metrics based on successful sales,
 * cancellations, and expirations, persisting to the database.
 */
public class ReputationManager {
    private final Database db;
    private final Map<UUID, Stats> stats = new HashMap<>();

    public ReputationManager(Database db) {
        this.db = db;
        load();
    }

    private void load() {
        // Builds one Stats object per stored player row and puts it in the map.
        try (Connection conn = db.connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM reputation")) {
            while (rs.next()) {
                UUID u = UUID.fromString(rs.getString("player"));
                Stats s = new Stats();
                s.successfulSales = rs.getInt("success");
                s.cancelledSales = rs.getInt("cancelled");
                s.expiredSales = rs.getInt("expired");
                stats.put(u, s);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void save(UUID player, Stats s) {
        // The upsert is keyed on player: the first save inserts a row, and later saves overwrite
        // all three counts with the in-memory values.
        try (Connection conn = db.connect(); PreparedStatement ps = conn.prepareStatement("INSERT INTO reputation (player, success, cancelled, expired) VALUES (?, ?, ?, ?) ON CONFLICT(player) DO UPDATE SET success=excluded.success, cancelled=excluded.cancelled, expired=excluded.expired")) {
            ps.setString(1, player.toString());
            ps.setInt(2, s.successfulSales);
            ps.setInt(3, s.cancelledSales);
            ps.setInt(4, s.expiredSales);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void recordSale(UUID seller) {
        // computeIfAbsent creates a zeroed Stats, so a seller's first event counts from 0.
        Stats s = stats.computeIfAbsent(seller, k -> new Stats());
        s.successfulSales++;
        save(seller, s);
    }

    public void recordCancelled(UUID seller) {
        Stats s = stats.computeIfAbsent(seller, k -> new Stats());
        s.cancelledSales++;
        save(seller, s);
    }

    public void recordExpired(UUID seller) {
        Stats s = stats.computeIfAbsent(seller, k -> new Stats());
        s.expiredSales++;
        save(seller, s);
    }

    /**
     * Each sale counts +1, each cancel -0.5 and each expiry -0.25, divided by the total number of
     * events, so the result lies between -0.5 (all cancels) and 1 (all sales). For example, 6
     * sales, 2 cancels and 2 expiries give (6 - 1 - 0.5) / 10 = 0.45. A seller with no events
     * scores 0.
     */
    public double score(UUID seller) {
        // The default Stats is not stored, so looking up an unknown seller does not add them to
        // the map.
        Stats s = stats.getOrDefault(seller, new Stats());
        int total = s.successfulSales + s.cancelledSales + s.expiredSales;
        if (total == 0) return 0;
        return (s.successfulSales - 0.5 * s.cancelledSales - 0.25 * s.expiredSales) / total;
    }

    public static class Stats {
        public int successfulSales;
        public int cancelledSales;
        public int expiredSales;

        public int total() {
            return successfulSales + cancelledSales + expiredSales;
        }
    }

    /**
     * Known sellers get the live object, so a caller's changes alter the counters. Unknown sellers
     * get a fresh zeroed Stats that is not kept.
     */
    public Stats getStats(UUID seller) {
        return stats.getOrDefault(seller, new Stats());
    }
}
