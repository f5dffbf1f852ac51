/*
 * Holds each player's notification switch in a concurrent map. A player's value is read from the
 * settings table only when load is called for that player, and is written back on each toggle. A
 * player with no stored or loaded value counts as enabled.
 */
package dev.mirovo.silkAH.manager;

import dev.mirovo.silkAH.storage.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages per-player settings (e.g., notifications) backed by the database.
 */
public class SettingsManager {

    private final Database db;
    private final Map<UUID, Boolean> notifications = new ConcurrentHashMap<>();

    public SettingsManager(Database db) {
        this.db = db;
    }

    public void load(UUID p) {
        try (Connection conn = db.connect();
             PreparedStatement ps = conn.prepareStatement("SELECT notifications FROM settings WHERE player = ?")) {
            ps.setString(1, p.toString());
            ResultSet rs = ps.executeQuery();
            // When there is no row the map is left unchanged, so the default of true applies. A
            // stored 1 means on, and any other value means off.
            if (rs.next()) {
                notifications.put(p, rs.getInt("notifications") == 1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean isNotificationsEnabled(UUID p) {
        return notifications.getOrDefault(p, true);
    }

    /**
     * Flips the current effective value, default included, so the first toggle for a player with
     * no value turns notifications off and stores 0.
     */
    public boolean toggleNotifications(UUID p) {
        boolean next = !isNotificationsEnabled(p);
        notifications.put(p, next);
        save(p, next);
        return next;
    }

    /**
     * The upsert on player keeps at most one row per player.
     */
    private void save(UUID p, boolean enabled) {
        try (Connection conn = db.connect();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO settings (player, notifications) VALUES (?, ?) ON CONFLICT(player) DO UPDATE SET notifications = excluded.notifications")) {
            ps.setString(1, p.toString());
            ps.setInt(2, enabled ? 1 : 0);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
