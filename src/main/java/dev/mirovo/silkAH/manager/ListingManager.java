/*
 * Keeps the auction's open listings in a memory list mirrored in a listings table, and items owed
 * back to sellers in a per-player map mirrored in a returns table; both are read once when the
 * manager is built. Each change writes the database and updates memory. listItem and relist save
 * the row before the listing becomes visible, while buyListing, expireListing and the cancel
 * methods remove from memory before deleting the row. Cancelled and expired items wait in the
 * returns map and table until claimReturns hands them over and clears both. Sales, cancels and
 * expiries are also passed to the reputation, price-history and watchlist managers and fired as
 * plugin events.
 */
package dev.mirovo.silkAH.manager;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.event.AuctionBuyEvent;
import dev.mirovo.silkAH.event.AuctionCreateEvent;
import dev.mirovo.silkAH.event.AuctionExpireEvent;
import dev.mirovo.silkAH.model.Listing;
import dev.mirovo.silkAH.storage.Database;
import dev.mirovo.silkAH.util.Text;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Handles in-memory and database persistence of auction listings, including creation,
 * purchase, cancellation, expiry, and returns.
 */
public class ListingManager {
    private final SilkAH plugin;
    private final Database database;
    /**
     * Listings currently for sale. The copy-on-write list lets getById and sweepExpired iterate a
     * snapshot while other calls remove entries. Its remove returns false to a second remover of
     * the same listing, which buyListing and cancelListing read as the listing already being gone.
     */
    private final List<Listing> active = new CopyOnWriteArrayList<>();
    /**
     * Items queued for return to each seller, keyed by player UUID and kept in the order they were
     * added. It is filled from the returns table at load and by cancel and expiry, and is emptied
     * per player by claimReturns.
     */
    private final Map<UUID, List<ItemStack>> pendingReturns = new HashMap<>();

    public ListingManager(SilkAH plugin, Database database) {
        this.plugin = plugin;
        this.database = database;
        // Loading in the constructor means both collections are filled before any other method can
        // run on this manager.
        load();
    }

    public Database getDatabase() { return database; }

    /**
     * Reads every stored listing into active and every stored return into pendingReturns. A row
     * that fails to parse, such as a bad UUID or unreadable item bytes, is logged and skipped so
     * the remaining rows still load. If a query itself fails, that collection keeps what it had
     * read so far, and the returns pass still runs. Expiry is not checked here, so rows already
     * past expiresAt stay active until sweepExpired or a purchase attempt expires them.
     */
    private void load() {
        try (Connection conn = database.connect(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM listings")) {
            while (rs.next()) {
                try {
                    UUID id = UUID.fromString(rs.getString("id"));
                    UUID seller = UUID.fromString(rs.getString("seller"));
                    byte[] bytes = rs.getBytes("item");
                    ItemStack item = ItemStack.deserializeBytes(bytes);
                    double price = rs.getDouble("price");
                    long expiresAt = rs.getLong("expires_at");
                    active.add(new Listing(id, seller, item, price, expiresAt));
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to load listing " + rs.getString("id") + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load listings: " + e.getMessage());
        }

        try (Connection conn = database.connect(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM returns")) {
            while (rs.next()) {
                try {
                    UUID player = UUID.fromString(rs.getString("player"));
                    byte[] bytes = rs.getBytes("item");
                    ItemStack item = ItemStack.deserializeBytes(bytes);
                    pendingReturns.computeIfAbsent(player, u -> new ArrayList<>()).add(item);
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to load a return of " + rs.getString("player") + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load returns: " + e.getMessage());
        }
    }

    /**
     * Inserts one new row and returns false, after logging, on an SQL error, so callers can refuse
     * to show the listing. The item is stored as its serialized bytes, which is the form load
     * reads back with deserializeBytes.
     */
    private boolean saveListing(Listing l) {
        try (Connection conn = database.connect(); PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO listings (id, seller, item, price, expires_at) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, l.getId().toString());
            ps.setString(2, l.getSeller().toString());
            ps.setBytes(3, l.getItem().serializeAsBytes());
            ps.setDouble(4, l.getPrice());
            ps.setLong(5, l.getExpiresAt());
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save listing " + l.getId() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes the row by id; SQL errors are only logged and the caller is not told.
     */
    private void deleteListing(UUID id) {
        try (Connection conn = database.connect(); PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM listings WHERE id = ?")) {
            ps.setString(1, id.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to delete listing " + id + ": " + e.getMessage());
        }
    }

    /**
     * Stores one return row per item. A player may have many rows, and load gathers them back into
     * one list.
     */
    private void addReturn(UUID player, ItemStack item) {
        try (Connection conn = database.connect(); PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO returns (player, item) VALUES (?, ?)")) {
            ps.setString(1, player.toString());
            ps.setBytes(2, item.serializeAsBytes());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to add return for " + player + ": " + e.getMessage());
        }
    }

    /**
     * Deletes all of the player's return rows at once, matching claimReturns taking the player's
     * whole list.
     */
    private void clearReturns(UUID player) {
        try (Connection conn = database.connect(); PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM returns WHERE player = ?")) {
            ps.setString(1, player.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to clear returns for " + player + ": " + e.getMessage());
        }
    }

    /**
     * Checks the seller's slot limit, works out the listing length, saves the row, and only then
     * adds the listing to memory and announces it. It returns false with nothing changed when the
     * limit is reached or the save fails. The stored item is a clone of the passed stack.
     */
    public boolean listItem(Player seller, ItemStack item, double price, long durationMillis) {
        int maxSlots = plugin.getLimitManager().getMaxSlots(seller);
        // Because the test is >=, a seller who already has maxSlots open listings is refused; with
        // maxSlots 0 every attempt is refused.
        if (countActiveBySeller(seller.getUniqueId()) >= maxSlots) {
            plugin.getMessages().sendPrefixed(seller, "listing-limit", Map.of("max", String.valueOf(maxSlots)));
            return false;
        }
        // Enforce duration bounds by limiting.
        int minH = plugin.getLimitManager().getMinDurationHours(seller);
        int maxH = plugin.getLimitManager().getMaxDurationHours(seller);
        int hoursArg;
        // A duration of zero or less takes the seller's default hours. Otherwise milliseconds are
        // rounded to whole hours with a floor of one: 5400000 ms is 1.5 h and rounds to 2.
        if (durationMillis <= 0) {
            hoursArg = plugin.getLimitManager().getDefaultDurationHours(seller);
        } else {
            hoursArg = (int) Math.max(1, Math.round(durationMillis / 3600000.0));
        }
        // Clamps the hours into [minH, maxH]. For example, with minH 6 and maxH 48, a request for
        // 2 h becomes 6 and one for 72 h becomes 48. Since max is applied last, minH wins if it
        // exceeds maxH.
        int hours = Math.max(minH, Math.min(maxH, hoursArg));
        // The long factors keep the product out of int range limits; 48 h becomes 172800000 ms.
        durationMillis = hours * 60L * 60L * 1000L;

        UUID id = UUID.randomUUID();
        // Math.max keeps the expiry from falling before the current time even if the computed
        // duration is negative.
        long expiresAt = System.currentTimeMillis() + Math.max(0, durationMillis);
        Listing listing = new Listing(id, seller.getUniqueId(), item.clone(), price, expiresAt);
        if (!saveListing(listing)) {
            seller.sendMessage(plugin.getMessages().msg("listing-failed"));
            return false;
        }
        // The listing is added to memory only after its row is stored, so a failed save leaves
        // nothing visible.
        active.add(listing);
        Bukkit.getPluginManager().callEvent(new AuctionCreateEvent(listing));
        plugin.getWatchlistManager().notifyMatches(listing);
        seller.sendActionBar(plugin.getMessages().msg("listed-actionbar", Map.of(
                "price", Text.money(price),
                "hours", String.valueOf(hours)
        )));
        // Sounds follow the gui.sounds setting, which defaults to true. The Throwable catch stops
        // a sound error from failing a listing that is already saved.
        if (plugin.getConfig().getBoolean("gui.sounds", true)) {
            try { seller.playSound(seller.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.6f, 1.4f); } catch (Throwable ignored) {}
        }
        return true;
    }

    /**
     * Checks in order that the economy is up, the listing is active, the buyer is not the seller,
     * it has not expired, and the buyer can pay. It then claims the listing by removing it from
     * memory, deletes the row, takes the buyer's money and pays the seller. A failure in either
     * payment puts the listing back in memory and storage. It returns the sold listing, or empty
     * on any refusal; every refusal except an unknown id also messages the buyer.
     */
    public Optional<Listing> buyListing(Player buyer, UUID listingId) {
        if (!plugin.getEconomyManager().isAvailable()) {
            buyer.sendMessage(plugin.getMessages().msg("economy-unavailable"));
            return Optional.empty();
        }
        Listing listing = getById(listingId).orElse(null);
        if (listing == null) return Optional.empty();
        if (listing.getSeller().equals(buyer.getUniqueId())) {
            buyer.sendMessage(plugin.getMessages().msg("cannot-buy-own"));
            return Optional.empty();
        }
        long now = System.currentTimeMillis();
        // An expiresAt of 0 or less means the listing never expires. A listing found past its time
        // is expired on the spot, which queues the item for return to its seller, and the purchase
        // stops.
        if (listing.getExpiresAt() > 0 && listing.getExpiresAt() <= now) {
            expireListing(listing);
            buyer.sendMessage(plugin.getMessages().msg("expired"));
            return Optional.empty();
        }
        double price = listing.getPrice();
        if (!plugin.getEconomyManager().has(buyer, price)) {
            double bal = plugin.getEconomyManager().getBalance(buyer);
            Map<String, String> ph = Map.of("price", Text.money(price), "balance", Text.money(bal));
            buyer.sendMessage(plugin.getMessages().msg("insufficient-funds", ph));
            return Optional.empty();
        }
        // Removing the listing is the claim. If two buyers reach this point for the same listing,
        // only the one whose remove returns true continues, so the item is sold once.
        boolean removed = active.remove(listing);
        if (!removed) {
            buyer.sendMessage(plugin.getMessages().msg("already-sold"));
            return Optional.empty();
        }
        deleteListing(listing.getId());
        // Money is taken only after the claim. Because the row was already deleted, a failed
        // withdrawal re-adds the listing to memory and inserts its row again.
        boolean withdrew = plugin.getEconomyManager().withdraw(buyer, price);
        if (!withdrew) {
            // rollback removal
            active.add(listing);
            saveListing(listing);
            buyer.sendMessage(plugin.getMessages().msg("payment-failed"));
            return Optional.empty();
        }

        // The seller is paid through the offline player, so payment does not depend on them being
        // online. On failure the buyer is refunded, a failed refund is logged as severe, and the
        // listing is restored either way; the refund_status placeholder is empty on success and
        // "not" otherwise.
        if (!plugin.getEconomyManager().deposit(Bukkit.getOfflinePlayer(listing.getSeller()), price)) {
            // Economy error occurred, refund buyer and restore listing
            plugin.getLogger().warning("Failed to deposit to seller for listing " + listing.getId() + ", refunding buyer and restoring listing.");
            boolean refunded = plugin.getEconomyManager().deposit(buyer, price);
            if (!refunded) {
                plugin.getLogger().severe("Refund to buyer failed after seller deposit failure for listing " + listing.getId() + ". Manual intervention required.");
            }
            active.add(listing);
            saveListing(listing);
            buyer.sendMessage(plugin.getMessages().msg("payment-economy-error", Map.of("refund_status", refunded ? "" : "not")));
            return Optional.empty();
        }
        // The buyer receives a clone rather than the listing's own stack, and anything that does
        // not fit in the inventory is dropped at the buyer's location.
        ItemStack toGive = listing.getItem().clone();
        PlayerInventory inv = buyer.getInventory();
        Map<Integer, ItemStack> leftover = inv.addItem(toGive);
        if (!leftover.isEmpty()) {
            leftover.values().forEach(is -> buyer.getWorld().dropItemNaturally(buyer.getLocation(), is));
        }
        Bukkit.getPluginManager().callEvent(new AuctionBuyEvent(listing, buyer.getUniqueId()));
        // Price history receives the stack amount, at least 1, together with the full listing
        // price. For example, 16 items sold for 80 record sixteen entries of 80 for that material.
        plugin.getPriceHistoryManager().recordSale(listing.getItem().getType(), listing.getPrice(), Math.max(1, listing.getItem().getAmount()));
        plugin.getReputationManager().recordSale(listing.getSeller());
        Map<String, String> ph = Map.of("amount", Text.money(price));
        buyer.sendMessage(plugin.getMessages().msg("purchase-complete", ph));
        try { buyer.sendActionBar(plugin.getMessages().msg("purchase-buyer-actionbar", ph)); } catch (Throwable ignored) {}
        if (plugin.getConfig().getBoolean("gui.sounds", true)) {
            try { buyer.playSound(buyer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.2f); } catch (Throwable ignored) {}
        }
        // The seller is told only when online and when both the global notifications.enabled
        // setting and the seller's own toggle are on.
        Player sellerOnline = plugin.getServer().getPlayer(listing.getSeller());
        if (sellerOnline != null) {
            boolean globalNotif = plugin.getConfig().getBoolean("notifications.enabled", true);
            boolean playerNotif = plugin.getSettingsManager().isNotificationsEnabled(sellerOnline.getUniqueId());
            if (globalNotif && playerNotif) {
                // The name comes from the offline player record; if it is null or blank, the
                // buyer's UUID is shown instead.
                String buyerName = Bukkit.getOfflinePlayer(buyer.getUniqueId()).getName();
                if (buyerName == null || buyerName.isBlank()) {
                    buyerName = buyer.getUniqueId().toString();
                }
                Map<String, String> sph = new HashMap<>();
                sph.put("amount", Text.money(price));
                sph.put("buyer", buyerName);
                sellerOnline.sendMessage(plugin.getMessages().msg("sold-seller", sph));
                try { sellerOnline.sendActionBar(plugin.getMessages().msg("purchase-seller-actionbar", sph)); } catch (Throwable ignored) {}
                if (plugin.getConfig().getBoolean("gui.sounds", true)) {
                    try { sellerOnline.playSound(sellerOnline.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.0f); } catch (Throwable ignored) {}
                }
            }
        }
        return Optional.of(listing);
    }

    /**
     * Returns a new list, so callers can sort or change it without touching the live listings.
     */
    public List<Listing> getActiveListings() { return new ArrayList<>(active); }

    /**
     * Linear scan of the active listings; empty when the id is not among them.
     */
    public Optional<Listing> getById(UUID id) {
        for (Listing l : active) if (l.getId().equals(id)) return Optional.of(l);
        return Optional.empty();
    }

    /**
     * Counts by scanning every active listing; listItem compares this count against the slot
     * limit.
     */
    public int countActiveBySeller(UUID seller) {
        int c = 0; for (Listing l : active) if (l.getSeller().equals(seller)) c++; return c;
    }

    /**
     * Ends a listing without a sale: it removes the listing from memory and storage, fires the
     * expire event, and queues a clone of the item for the seller in both pendingReturns and the
     * returns table. It then counts an expiry on the seller's reputation and tells the seller if
     * online with notifications on. It does not check expiresAt itself, and the reputation call is
     * wrapped so that its errors do not stop the notification.
     */
    public void expireListing(Listing listing) {
        active.remove(listing);
        deleteListing(listing.getId());
        Bukkit.getPluginManager().callEvent(new AuctionExpireEvent(listing));
        pendingReturns.computeIfAbsent(listing.getSeller(), u -> new ArrayList<>()).add(listing.getItem().clone());
        addReturn(listing.getSeller(), listing.getItem());
        try { plugin.getReputationManager().recordExpired(listing.getSeller()); } catch (Throwable ignored) {}
        Player seller = plugin.getServer().getPlayer(listing.getSeller());
        if (seller != null) {
            boolean globalNotif = plugin.getConfig().getBoolean("notifications.enabled", true);
            boolean playerNotif = plugin.getSettingsManager().isNotificationsEnabled(seller.getUniqueId());
            if (globalNotif && playerNotif) {
                seller.sendMessage(plugin.getMessages().msg("listing-expired-seller"));
            }
        }
    }

    /**
     * Re-lists an active listing owned by the seller with the same item and a new price,
     * keeping the old price when the new one is not positive.
     */
    public void relist(Player seller, UUID listingId, double newPrice) {
        Optional<Listing> opt = getById(listingId);
        if (opt.isEmpty()) { seller.sendMessage(plugin.getMessages().msg("relist.not-found")); return; }
        Listing old = opt.get();
        if (!old.getSeller().equals(seller.getUniqueId())) { seller.sendMessage(plugin.getMessages().msg("relist.not-owner")); return; }
        double price = newPrice > 0 ? newPrice : old.getPrice();
        // The length comes from the listing.default-duration-hours config key with a floor of 1
        // hour, not from the per-seller limits that listItem uses.
        int hours = Math.max(1, plugin.getConfig().getInt("listing.default-duration-hours", 24));
        long durationMs = hours * 60L * 60L * 1000L;
        long expiresAt = System.currentTimeMillis() + durationMs;
        // Create new listing with same item (clone)
        Listing refreshed = new Listing(UUID.randomUUID(), old.getSeller(), old.getItem().clone(), price, expiresAt);
        // The new row is saved before the old listing is removed, so a failed save leaves the old
        // listing unchanged.
        if (!saveListing(refreshed)) { seller.sendMessage(plugin.getMessages().msg("listing-failed")); return; }
        // Remove old listing entry and delete it from storage
        active.remove(old);
        deleteListing(old.getId());
        active.add(refreshed);
        Bukkit.getPluginManager().callEvent(new AuctionCreateEvent(refreshed));
        plugin.getWatchlistManager().notifyMatches(refreshed);
        seller.sendMessage(plugin.getMessages().msg("relisted", Map.of("price", Text.money(price), "hours", String.valueOf(hours))));
    }

    /**
     * Expires every listing whose positive expiresAt is at or before now. Looping over the
     * copy-on-write list walks a snapshot, so expireListing removing entries during the loop does
     * not disturb the iteration.
     */
    public void sweepExpired() {
        long now = System.currentTimeMillis();
        for (Listing l : active) {
            if (l.getExpiresAt() > 0 && l.getExpiresAt() <= now) {
                expireListing(l);
            }
        }
    }

    public void shutdown() {
        // Nothing to do; data is already saved on write.
    }

    /**
     * Outcomes of cancelListing, so the caller can choose which message to show.
     */
    public enum CancelResult { SUCCESS, NOT_FOUND, NOT_OWNER }

    /**
     * Owner-only cancel: removes the listing from memory and storage, queues its item for return
     * to the seller, and counts a cancellation. NOT_FOUND covers both an unknown id and the case
     * where another call removed the listing between the lookup and this remove.
     */
    public CancelResult cancelListing(Player seller, UUID listingId) {
        Optional<Listing> opt = getById(listingId);
        if (opt.isEmpty()) return CancelResult.NOT_FOUND;
        Listing listing = opt.get();
        if (!listing.getSeller().equals(seller.getUniqueId())) return CancelResult.NOT_OWNER;
        boolean removed = active.remove(listing);
        if (!removed) return CancelResult.NOT_FOUND;
        deleteListing(listing.getId());
        pendingReturns.computeIfAbsent(listing.getSeller(), u -> new ArrayList<>()).add(listing.getItem().clone());
        addReturn(listing.getSeller(), listing.getItem());
        try { plugin.getReputationManager().recordCancelled(listing.getSeller()); } catch (Throwable ignored) {}
        return CancelResult.SUCCESS;
    }

    /**
     * Follows the same steps as cancelListing without the owner check. The item still goes back to
     * the original seller and the cancel still counts on that seller's reputation. It returns
     * false only for an id that is not active, and logs the admin's name on success.
     */
    public boolean cancelListingAdmin(Player admin, UUID id) {
        Optional<Listing> opt = getById(id);
        if (opt.isEmpty()) return false;
        Listing l = opt.get();
        active.remove(l);
        deleteListing(id);
        pendingReturns.computeIfAbsent(l.getSeller(), u -> new ArrayList<>()).add(l.getItem().clone());
        addReturn(l.getSeller(), l.getItem());
        try { plugin.getReputationManager().recordCancelled(l.getSeller()); } catch (Throwable ignored) {}
        plugin.getLogger().info("Admin " + admin.getName() + " cancelled listing " + id + " of " + l.getSeller());
        return true;
    }

    /**
     * Reads only the in-memory queue; returns 0 when nothing is queued.
     */
    public int getPendingReturnsCount(UUID seller) {
        return pendingReturns.getOrDefault(seller, List.of()).size();
    }

    /**
     * Takes the player's whole queue out of the map, deletes their return rows, then adds each
     * item to the inventory and drops whatever does not fit at the player's location. The result
     * counts every queued stack handled, dropped ones included. When nothing is queued it returns
     * 0 and leaves the table untouched.
     */
    public int claimReturns(Player player) {
        // Removing the list before delivery means a second call right afterwards finds nothing, so
        // items are not handed out twice.
        List<ItemStack> list = pendingReturns.remove(player.getUniqueId());
        if (list == null || list.isEmpty()) return 0;
        clearReturns(player.getUniqueId());
        int delivered = 0;
        for (ItemStack stack : list) {
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
            if (leftover.isEmpty()) {
                delivered++;
            } else {
                // Drop leftover to world
                leftover.values().forEach(is -> player.getWorld().dropItemNaturally(player.getLocation(), is));
                delivered++;
            }
        }
        return delivered;
    }
}
