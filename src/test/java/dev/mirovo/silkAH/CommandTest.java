/*
 * Checks each /ah subcommand from the player's and the console's side, covering its messages, the
 * held item, balances and the listings, returns, price_history, reputation and watches tables.
 * Each test scripts players with run (join, give, money, perm, op, as ... ah ...). It then asserts
 * on the printed lines with assertHas and assertLacks and on query results with sql, where ""
 * means no rows and columns are joined by "|". Tests that need a changed file or expired data
 * write it first and then call restart, so the plugin loads it on start. uuid rebuilds a player's
 * offline UUID so tests can reach that player's objects directly.
 */
package dev.mirovo.silkAH;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The /ah commands, typed by players and the console. */
class CommandTest extends ServerTest {

    @Test
    void helpIsFilteredByPermissionAndWorksFromTheConsole() {
        String out = run("join Alice", "as Alice ah help");
        assertHas(out, "[Alice] SilkAH Auction House help", "[Alice] /ah sell <price> [hours] - list the item in your hand",
                "[Alice] Left click a listing to buy");
        // The help list depends on permission: a plain player sees no reload line, while the
        // console sees it.
        assertLacks(out, "/ah reload");
        assertHas(run("console ah help"), "[console] /ah buy <id> - buy a listing", "[console] /ah reload - reload the configuration");
        // Selling uses the item in hand, so the console is refused.
        assertHas(run("console ah sell 5"), "[console] Only players can use this command.");
    }

    @Test
    void sellListsTheHeldItemWithClampedHours() throws Exception {
        run("join Alice", "give Alice DIAMOND_SWORD");
        // 100 requested hours are cut down to 48, the limit when the player holds no group
        // permission.
        assertHas(run("as Alice ah sell 100 100"), "[Alice] Listed your item for $100.00 for 48h.", "[Alice actionbar] Listed for $100.00 (48h)");
        assertHas(run("look Alice"), "[Alice hand] empty");
        assertEquals("100.0", sql("SELECT price FROM listings"));
        // the first group of limits.yml that the player holds applies
        Files.writeString(dir.toPath().resolve("plugins/SilkAH/limits.yml"), "groups:\n  vip:\n    max_duration_hours: 96\n  mvp:\n    max_duration_hours: 72\n");
        // restart(true) makes the plugin read the newly written limits.yml; with both group
        // permissions the 96 from vip wins over the 72 from mvp.
        restart(true);
        run("join Alice", "perm Alice silkah.group.vip", "perm Alice silkah.group.mvp", "give Alice STONE");
        assertHas(run("as Alice ah sell 10 500"), "[Alice] Listed your item for $10.00 for 96h.");
    }

    @Test
    void sellChecksPriceHoursHandAndSlots() throws Exception {
        run("join Alice");
        assertHas(run("as Alice ah sell 10"), "Hold the item you want to sell in your main hand.");
        run("give Alice STONE");
        assertHas(run("as Alice ah sell abc"), "Please enter a valid price greater than 0.");
        assertHas(run("as Alice ah sell -3"), "Please enter a valid price greater than 0.");
        assertHas(run("as Alice ah sell 10 0"), "Please enter a valid number of hours greater than 0.");
        // Five listings fill the default slot limit, so the sixth sell is refused and the diamond
        // stays in hand.
        for (int i = 0; i < 5; i++) sell("Alice", "STONE", 10);
        run("give Alice DIAMOND");
        String out = run("as Alice ah sell 10");
        assertHas(out, "SilkAH » You have reached your listing limit of 5.");
        assertLacks(out, "Listed your item");
        assertHas(run("look Alice"), "[Alice hand] DIAMOND x1");
        assertEquals("5", sql("SELECT count(*) FROM listings"));
        // the vip group of limits.yml: more slots, longer listings
        run("perm Alice silkah.group.vip");
        // The vip group raises both the slot count and the hour cap, so a sixth listing goes
        // through at 96h.
        assertHas(run("as Alice ah sell 10 500"), "Listed your item for $10.00 for 96h.");
        // a listing the database does not take is not made
        update("CREATE TRIGGER full BEFORE INSERT ON listings BEGIN SELECT RAISE(ABORT, 'full'); END");
        // When the insert is aborted, the item is not taken from the hand and the count stays at
        // the six listings made before.
        assertHas(run("give Alice GOLD_INGOT", "as Alice ah sell 10"), "[Alice] The listing could not be saved; nothing changed.");
        assertHas(run("look Alice"), "[Alice hand] GOLD_INGOT x1");
        assertEquals("6", sql("SELECT count(*) FROM listings"));
    }

    @Test
    void quicksellUsesTheGivenPriceElseTheMedianOfRecentSales() throws Exception {
        run("join Alice", "join Bob", "money Bob 100", "give Alice STONE");
        assertHas(run("as Alice ah quicksell"), "Usage: /ah quicksell [price]");
        // An explicit price skips the history lookup; buying this listing records the one sale at
        // 12.50.
        assertHas(run("as Alice ah quicksell 12.5"), "[Alice] Quick-listed your item for $12.50.");
        run("as Bob ah buy " + sql("SELECT id FROM listings"));
        run("give Alice STONE");
        // With no price given, the median of recent STONE sales is used; one sale at 12.50 gives
        // 12.50.
        assertHas(run("as Alice ah quicksell"), "[Alice] Quick-listed your item for $12.50.");
    }

    @Test
    void buyMovesMoneyAndItemAndRecordsTheSale() throws Exception {
        run("join Alice", "join Bob", "money Alice 150");
        // The name option gives the sword a custom name, which must survive the transfer to the
        // buyer.
        String id = sell("Bob", "DIAMOND_SWORD name=Blade", 100);
        assertHas(run("as Alice ah buy " + id), "[Alice] Purchase complete for $100.00.", "[Bob] Alice bought your listing for $100.00.");
        // 150 - 100 leaves the buyer 50.00, and the seller ends with exactly the 100.00 paid.
        assertHas(run("look Alice"), "DIAMOND_SWORD x1 Blade", "[Alice balance] 50.00");
        assertHas(run("look Bob"), "[Bob balance] 100.00");
        assertEquals("DIAMOND_SWORD|100.0|1", sql("SELECT material, price, quantity FROM price_history"));
        // A sale adds one to the seller's success count only.
        assertEquals("1|0|0", sql("SELECT success, cancelled, expired FROM reputation"));
        assertEquals("", sql("SELECT id FROM listings"));
    }

    @Test
    void buyRefusesOwnListingShortFundsAndExpiredListings() throws Exception {
        run("join Alice", "join Bob", "money Alice 50");
        String id = sell("Bob", "STONE", 100);
        assertHas(run("as Bob ah buy " + id), "[Bob] You cannot buy your own listing.");
        assertHas(run("as Alice ah buy " + id), "[Alice] You need $100.00 but only have $50.00.");
        assertHas(run("look Alice"), "[Alice balance] 50.00");
        // Setting expires_at to 1 makes every listing long past its expiry, and the restart loads
        // them in that state.
        update("UPDATE listings SET expires_at = 1");
        restart(true);
        run("join Alice", "money Alice 500");
        // The expired listing is refused without charging, and the seller's reputation gains one
        // expiry.
        assertHas(run("as Alice ah buy " + id), "[Alice] That listing has expired.");
        assertHas(run("look Alice"), "[Alice balance] 500.00");
        assertEquals("0|0|1", sql("SELECT success, cancelled, expired FROM reputation"));
        assertHas(run("as Alice ah buy nonsense"), "Invalid listing id: nonsense");
    }

    @Test
    void buyWithoutAnEconomyIsRefused() throws Exception {
        // restart(false) brings the server up without an economy, which the startup hooks line
        // reports as Vault=false.
        String start = restart(false);
        assertHas(start, "Hooks: Vault=false, LuckPerms=false, PlaceholderAPI=true");
        run("join Alice", "join Bob");
        String id = sell("Bob", "STONE", 10);
        assertHas(run("as Alice ah buy " + id), "[Alice] No economy is available; purchases are disabled.");
        // A refused purchase leaves the listing in place.
        assertEquals(id, sql("SELECT id FROM listings"));
    }

    @Test
    void cancelByIdOrPrefixOnlyForTheOwner() throws Exception {
        run("join Alice", "join Bob");
        String id = sell("Bob", "STONE", 10);
        assertHas(run("as Alice ah cancel " + id), "[Alice] That listing is not yours.");
        assertHas(run("as Bob ah cancel 00000000-0000-0000-0000-000000000000"), "[Bob] No active listing with that id.");
        assertHas(run("as Bob ah cancel zz"), "[Bob] Invalid listing id: zz");
        // The first five characters of the id are enough to cancel; the cancelled item moves to
        // the returns table and counts as one cancel.
        assertHas(run("as Bob ah cancel " + id.substring(0, 5)), "[Bob] Listing cancelled");
        assertEquals("", sql("SELECT id FROM listings"));
        assertEquals("1", sql("SELECT count(*) FROM returns"));
        assertEquals("0|1|0", sql("SELECT success, cancelled, expired FROM reputation"));
    }

    @Test
    void claimPutsReturnsIntoTheInventoryAndDropsWhatDoesNotFit() throws Exception {
        run("join Bob");
        run("as Bob ah cancel " + sell("Bob", "STONE", 10));
        assertHas(run("as Bob ah claim"), "[Bob] Claimed 1 item.");
        assertHas(run("look Bob"), "[Bob hand] STONE x1");
        assertHas(run("as Bob ah claim"), "[Bob] You have no items to claim.");

        run("as Bob ah cancel " + sell("Bob", "DIAMOND", 10));
        // 36 full stacks of dirt fill the inventory, so the claimed diamond is dropped at the
        // player's position instead.
        for (int i = 0; i < 36; i++) Bukkit.getServer().getPlayer(uuid("Bob")).getInventory().addItem(new ItemStack(Material.DIRT, 64));
        assertHas(run("as Bob ah claim"), "[Bob] Claimed 1 item.", "[world] dropped DIAMOND x1 at Bob");
        // A dropped item still counts as claimed and leaves the returns table.
        assertEquals("0", sql("SELECT count(*) FROM returns"));
    }

    @Test
    void relistAtANewOrTheOldPrice() throws Exception {
        run("join Alice", "join Bob");
        String id = sell("Bob", "STONE", 10);
        // Relisting replaces the listing with a new id, so the old id stops being active.
        assertHas(run("as Bob ah relist " + id + " 25"), "[Bob] Relisted your item for $25.00 for 24h.");
        String relisted = sql("SELECT id FROM listings");
        assertHas(run("as Alice ah relist " + relisted), "[Alice] That listing is not yours.");
        assertHas(run("as Bob ah relist " + id), "[Bob] No active listing with that id.");
        assertHas(run("as Bob ah relist " + relisted + " -1"), "[Bob] Please enter a valid price greater than 0.");
        // Without a price, the relist keeps the 25.00 from the previous relist.
        assertHas(run("as Bob ah relist " + relisted), "[Bob] Relisted your item for $25.00 for 24h.");
        assertEquals("25.0", sql("SELECT price FROM listings"));
    }

    @Test
    void watchCommandsAndANotifiedWatcher() throws Exception {
        run("join Alice", "join Bob");
        // The material name is accepted in lower case and shown in enum form.
        assertHas(run("as Alice ah watch add diamond 10 50"), "[Alice] Watching DIAMOND (min 10.00, max 50.00).");
        assertHas(run("as Alice ah watch add dirtt"), "[Alice] Unknown material: dirtt");
        assertHas(run("as Alice ah watch list"), "[Alice] Your watchlist:", "[Alice] - DIAMOND min 10.00 max 50.00");
        // 20.00 lies inside 10 to 50, so the watcher is told; 60.00 is above the max and sends
        // nothing.
        assertHas(run("give Bob DIAMOND", "as Bob ah sell 20"), "[Alice] Watched item listed: DIAMOND for $20.00.");
        assertLacks(run("give Bob DIAMOND", "as Bob ah sell 60"), "[Alice] Watched");
        assertHas(run("as Alice ah watch remove diamond"), "[Alice] Stopped watching DIAMOND.");
        assertHas(run("as Alice ah watch list"), "[Alice] Your watchlist is empty.");
        run("as Alice ah watch add stone");
        assertHas(run("as Alice ah watch clear"), "[Alice] Watchlist cleared.");
        assertEquals("0", sql("SELECT count(*) FROM watches"));
    }

    @Test
    void notificationsToggleSilencesSaleNotices() throws Exception {
        run("join Alice", "join Bob", "money Alice 100");
        // The first toggle turns notifications off; while off, a sale prints nothing to the
        // seller.
        assertHas(run("as Bob ah notifications"), "[Bob] Notifications disabled.");
        String out = run("as Alice ah buy " + sell("Bob", "STONE", 10));
        assertHas(out, "[Alice] Purchase complete");
        assertLacks(out, "[Bob]");
        assertHas(run("as Bob ah notifications"), "[Bob] Notifications enabled.");
    }

    @Test
    void inspectShowsTheListing() throws Exception {
        run("join Alice", "join Bob");
        String id = sell("Bob", "DIAMOND_SWORD", 100);
        assertHas(run("as Alice ah inspect " + id), "[Alice] SilkAH » Listing Details:", "[Alice]   Item: Diamond Sword",
                "[Alice]   Price: $100.00", "[Alice]   Seller: Bob", "[Alice]   ID: " + id);
        assertHas(run("as Alice ah inspect 00000000-0000-0000-0000-000000000000"), "[Alice] That listing is no longer available.");
    }

    @Test
    void reputationScoreAndCounts() throws Exception {
        run("join Alice", "join Bob", "money Alice 100");
        run("as Alice ah buy " + sell("Bob", "STONE", 10));
        run("as Bob ah cancel " + sell("Bob", "STONE", 10));
        // One sale and one cancel give the score shown; a player with no history scores 0.00.
        assertHas(run("as Alice ah rep Bob"), "[Alice] Reputation of Bob", "[Alice] Score: 0.25", "[Alice] Sold: 1, cancelled: 1, expired: 0");
        assertHas(run("as Alice ah rep"), "[Alice] Reputation of Alice", "[Alice] Score: 0.00");
    }

    @Test
    void adminCancelsAnyListingAndSeesReturns() throws Exception {
        run("join Admin", "op Admin", "join Bob");
        String id = sell("Bob", "STONE", 10);
        assertHas(run("as Bob ah admin cancel " + id), "[Bob] You don't have permission to do that.");
        assertHas(run("as Admin ah admin cancel " + id), "[Admin] SilkAH » Force cancelled listing.");
        assertHas(run("as Admin ah admin cancel " + id), "[Admin] SilkAH » Listing not found.");
        String out = run("as Admin ah admin returns Bob");
        // The admin sees another player's returns menu, but without the claim button.
        assertHas(out, "[Admin menu] SilkAH ▸ Returns", "  13 CHEST x1 Bob: 1 item(s) waiting");
        assertLacks(out, "Claim");
    }

    @Test
    void reloadReadsConfigAndMessagesAgain() throws Exception {
        run("join Alice");
        assertHas(run("as Alice ah reload"), "[Alice] You don't have permission to do that.");
        Path data = dir.toPath().resolve("plugins/SilkAH");
        // Both files are edited on disk before reload, so the changed message and the sounds:
        // false setting show that reload reads them again.
        Files.writeString(data.resolve("messages.yml"), Files.readString(data.resolve("messages.yml"))
                .replace("You have no items to claim.", "Nothing to claim here."));
        Files.writeString(data.resolve("config.yml"), Files.readString(data.resolve("config.yml")).replace("sounds: true", "sounds: false"));
        assertHas(run("op Alice", "as Alice ah reload"), "[Alice] SilkAH configuration reloaded.");
        assertHas(run("as Alice ah claim"), "[Alice] Nothing to claim here.");
        assertLacks(run("give Alice STONE", "as Alice ah sell 5"), "[Alice sound]");
    }

    @Test
    void tabCompletesSubcommandsIdsAndMaterials() throws Exception {
        run("join Alice");
        // The non-op list leaves out reload and admin; after op, the "re" prefix also completes
        // reload.
        assertHas(run("tab Alice ah "), "[Alice tab] help sell quicksell buy inspect compact search watch claim relist cancel notifications rep\n");
        assertHas(run("tab Alice ah watch add DIAMOND_S"), "[Alice tab] DIAMOND_SHOVEL DIAMOND_SWORD\n");
        String id = sell("Alice", "STONE", 10);
        // Listing ids are completed as their first eight characters.
        assertHas(run("tab Alice ah cancel "), "[Alice tab] " + id.substring(0, 8) + "\n");
        run("op Alice");
        assertHas(run("tab Alice ah re"), "[Alice tab] relist rep reload\n");
        assertHas(run("tab Alice ah admin "), "[Alice tab] cancel returns\n");
    }

    static java.util.UUID uuid(String name) {
        // Derives the name-based UUID from "OfflinePlayer:" plus the name in UTF-8, the form
        // Bukkit uses for offline-mode players, so tests can reach a player's object and rows by
        // name.
        return java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
