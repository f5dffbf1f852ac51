/*
 * Checks what happens without a command, and what SilkAH offers other plugins: its create, buy and
 * expire events, the expiry sweep, placeholders, data kept over a restart and WatchEntry matching.
 * Events is registered through the server's plugin manager against the SilkAH instance and records
 * one line per event in the order fired. Several tests change rows with update and then restart,
 * so the plugin loads the changed data on start.
 */
package dev.mirovo.silkAH;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mirovo.silkAH.event.AuctionBuyEvent;
import dev.mirovo.silkAH.event.AuctionCreateEvent;
import dev.mirovo.silkAH.event.AuctionExpireEvent;
import dev.mirovo.silkAH.model.Listing;
import dev.mirovo.silkAH.model.WatchEntry;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** What runs by itself and what SilkAH offers other plug-ins. */
class PluginTest extends ServerTest {

    public static class Events implements Listener {
        final List<String> seen = new ArrayList<>();
        /**
         * Each handler logs the listing price, and the buy handler also logs the buyer's name, so
         * a test can compare the whole sequence with one list.
         */
        @EventHandler public void created(AuctionCreateEvent e) { seen.add("create " + e.getListing().getPrice()); }
        @EventHandler public void bought(AuctionBuyEvent e) { seen.add("buy " + e.getListing().getPrice() + " by " + Bukkit.getOfflinePlayer(e.getBuyer()).getName()); }
        @EventHandler public void expired(AuctionExpireEvent e) { seen.add("expire " + e.getListing().getPrice()); }
    }

    static SilkAH plugin() {
        return (SilkAH) Bukkit.getPluginManager().getPlugin("SilkAH");
    }

    Events listen() {
        Events events = new Events();
        // Registering under the SilkAH instance found by name ties the listener to that instance.
        Bukkit.getPluginManager().registerEvents(events, plugin());
        return events;
    }

    @Test
    void enableLogsTheLogoWithTheHooksFound() {
        assertHas(startOutput, "[SilkAH] ==========================================", "[SilkAH]  SilkAH v1.0.0 enabled",
                "[SilkAH]  Hooks: Vault=true, LuckPerms=false, PlaceholderAPI=true", "[SilkAH]  Website: https://mirovo.dev");
    }

    @Test
    void createAndBuyEventsReachOtherPlugins() throws Exception {
        Events events = listen();
        run("join Alice", "join Bob", "money Alice 50");
        run("as Alice ah buy " + sell("Bob", "STONE", 20));
        // A listing followed by a purchase fires create first, then buy.
        assertEquals(List.of("create 20.0", "buy 20.0 by Alice"), events.seen);
    }

    @Test
    void expirySweepReturnsTheItemAndTellsTheSeller() throws Exception {
        run("join Bob");
        sell("Bob", "STONE", 10);
        sell("Bob", "DIAMOND", 20);
        // Only the 10.00 stone expires; the 20.00 diamond must stay listed.
        update("UPDATE listings SET expires_at = 1 WHERE price = 10");
        restart(true);
        // Listening starts after the restart, so only the sweep's events are recorded.
        Events events = listen();
        run("join Bob");
        // No expiry notice arrives within 190 ticks; it comes within the next 10.
        assertLacks(run("tick 190"), "[Bob]");
        assertHas(run("tick 10"), "[Bob] One of your listings expired; claim it with /ah claim.");
        assertEquals(List.of("expire 10.0"), events.seen);
        assertEquals("20.0", sql("SELECT price FROM listings"));
        assertEquals("0|0|1", sql("SELECT success, cancelled, expired FROM reputation"));
        assertHas(run("as Bob ah claim"), "[Bob] Claimed 1 item.");
        assertHas(run("look Bob"), "[Bob hand] STONE x1");
    }

    @Test
    void placeholdersForListingsAndReputation() throws Exception {
        run("join Alice", "join Bob", "money Alice 50");
        run("as Alice ah buy " + sell("Bob", "STONE", 20));
        run("as Bob ah cancel " + sell("Bob", "STONE", 20));
        sell("Bob", "DIAMOND", 30);
        // Bob has one active listing (the diamond) and one sale and one cancel behind him, and an
        // unknown silkah placeholder stays as typed.
        assertHas(run("papi Bob %silkah_listings_count% %silkah_rep_score% %silkah_rep_success% %silkah_rep_cancelled% %silkah_rep_expired% %silkah_other%"),
                "[Bob papi] 1 0.25 1 1 0 %silkah_other%");
    }

    @Test
    void everythingIsKeptAcrossARestart() throws Exception {
        // rows that no longer load stand before the others
        update("INSERT INTO listings VALUES ('x', '" + CommandTest.uuid("Bob") + "', x'00', 1, 0)");
        update("INSERT INTO returns VALUES ('" + CommandTest.uuid("Bob") + "', x'00')");
        run("join Alice", "join Bob", "money Alice 100");
        run("as Alice ah buy " + sell("Bob", "STONE", 12));
        run("as Bob ah cancel " + sell("Bob", "DIRT", 1));
        String kept = sell("Bob", "DIAMOND", 30);
        run("as Alice ah watch add emerald 5 50", "as Bob ah notifications");
        restart(true);
        run("join Alice", "join Bob", "money Alice 100");
        assertHas(run("as Alice ah inspect " + kept), "[Alice]   Item: Diamond", "[Alice]   Price: $30.00");
        assertHas(run("as Bob ah claim"), "[Bob] Claimed 1 item.");
        assertHas(run("as Bob ah rep"), "[Bob] Sold: 1, cancelled: 1, expired: 0");
        assertHas(run("as Alice ah watch list"), "[Alice] - EMERALD min 5.00 max 50.00");
        // The sale at 12.00 before the restart is still in the history, so the quicksell median is
        // 12.00.
        assertHas(run("give Bob STONE", "as Bob ah quicksell"), "[Bob] Quick-listed your item for $12.00.");
        // The notifications toggle was kept, so the sale sends the seller nothing.
        assertLacks(run("as Alice ah buy " + kept), "[Bob]");
        assertHas(run("give Bob EMERALD", "as Bob ah sell 10"), "[Alice] Watched item listed: EMERALD for $10.00.");
    }

    @Test
    void watchMatchesOnNameLoreEnchantmentAndSeller() throws Exception {
        run("join Bob");
        sell("Bob", "DIAMOND_SWORD name=Star_Blade lore=Sharp_edge enchant=sharpness", 100);
        Listing l = plugin().getListingManager().getActiveListings().get(0);
        Material m = Material.DIAMOND_SWORD;
        String bob = l.getSeller().toString();
        // Each row is name, lore, enchantment and seller text. The passing rows show that matching
        // ignores case and accepts part of the name or material, an enchantment key with or
        // without its namespace, and a prefix of the seller's name or UUID.
        for (String[] q : new String[][] {{"star", null, null, null}, {"diamond sword", null, null, null}, {null, "SHARP", null, null},
                {null, null, "sharp", null}, {null, null, "minecraft:sharpness", null}, {null, null, null, "bo"}, {null, null, null, bob.substring(0, 6)}}) {
            assertTrue(new WatchEntry(m, null, null, q[0], q[1], q[2], q[3]).matches(l), java.util.Arrays.toString(q));
        }
        for (String[] q : new String[][] {{"axe", null, null, null}, {null, "dull", null, null}, {null, null, "smite", null}, {null, null, null, "carol"}}) {
            assertFalse(new WatchEntry(m, null, null, q[0], q[1], q[2], q[3]).matches(l), java.util.Arrays.toString(q));
        }
        // The price of 100 fails a min of 101 and a max of 99 but passes when both are 100, so
        // both bounds include the price itself.
        assertFalse(new WatchEntry(m, 101.0, null).matches(l));
        assertFalse(new WatchEntry(m, null, 99.0).matches(l));
        assertFalse(new WatchEntry(Material.IRON_SWORD, null, null).matches(l));
        assertTrue(new WatchEntry(m, 100.0, 100.0).matches(l));
    }
}
