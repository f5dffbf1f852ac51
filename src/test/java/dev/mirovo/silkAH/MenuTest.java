/*
 * Checks the chest menus by clicking slots and reading the printed menu contents. Each shown item
 * prints as a line with two spaces, the slot number, the material, its count and any text, so
 * tests assert on those lines and click by slot number. slot finds the slot of an item in the
 * newest menu of an output, and pickMaterial uses it to page through the material picker. Clicks
 * may add "right", "drop", "shift_left" or "shift_right" to choose the click type, and chat
 * answers the menus that prompt for typed input.
 */
package dev.mirovo.silkAH;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The chest menus, clicked through from /ah. */
class MenuTest extends ServerTest {

    /** The slot of the last menu line showing this item (MATERIAL xN name...). */
    static int slot(String out, String item) {
        // The multiline pattern anchors at a line start with the two spaces and the slot number,
        // and quotes the item text so that characters such as "|" are matched literally.
        Matcher m = Pattern.compile("(?m)^  (\\d+) " + Pattern.quote(item)).matcher(out);
        int slot = -1;
        while (m.find()) slot = Integer.parseInt(m.group(1));
        assertTrue(slot >= 0, "no «" + item + "» in:\n" + out);
        return slot;
    }

    /** Clicks through the material picker's pages to the material. */
    String pickMaterial(String player, String out, String material) {
        while (!Pattern.compile("(?m)^  \\d+ " + material + " x1").matcher(out).find()) out = run("click " + player + " 50");
        return run("click " + player + " " + slot(out, material + " x1"));
    }

    @Test
    void auctionHouseShowsEighteenListingsAPageNewestFirst() throws Exception {
        run("join Alice", "join Bob", "join Carol", "perm Bob silkah.group.vip");
        // The vip permission gives the seller room for 15 listings; prices run from 100 to 119 in
        // the order sold.
        for (int i = 0; i < 20; i++) sell(i < 15 ? "Bob" : "Carol", "STONE", 100 + i);
        String out = run("as Alice ah");
        // Newest first puts 119 in slot 9 and 102 in slot 26, which is 18 listings in slots 9 to
        // 26; 101 and 100 fall on page 2.
        assertHas(out, "[Alice menu] SilkAH ▸ Auction House", "  0 IRON_PICKAXE x1 Tools", "  3 CHEST x1 Misc", "  5 NAME_TAG x1 Search",
                "  6 HOPPER x1 Filters", "  8 BELL x1 Watchlist", "  9 STONE x1 Stone | Price: $119.00 | Your balance: $0.00 | Seller: Carol",
                "  26 STONE x1 Stone | Price: $102.00", "  29 NAME_TAG x1 SilkAH ▸ List Item", "  31 PAPER x1 Page 1/2",
                "  33 CHEST x1 SilkAH ▸ Returns", "  35 ARROW x1 Next Page");
        assertLacks(out, "$101.00");
        out = run("click Alice 35");
        assertHas(out, "  9 STONE x1 Stone | Price: $101.00", "  10 STONE x1 Stone | Price: $100.00", "Page 2/2");
        // Slot 27 goes back a page.
        assertHas(run("click Alice 27"), "  9 STONE x1 Stone | Price: $119.00", "Page 1/2");
        assertHas(run("as Alice ah compact"), "[Alice menu] SilkAH ▸ Auction House", "Page 1/2");
        // a filter that only the shown pages apply: the next arrow stops at their last page
        assertHas(run("click Alice 5", "click Alice 16", "click Alice 49", "chat Alice bob"), "Page 1/1");
        // Clicking next on the last page opens no new menu.
        assertLacks(run("click Alice 35"), "[Alice menu]");
    }

    @Test
    void auctionHouseClicks() throws Exception {
        run("join Alice", "join Bob", "join Admin", "op Admin", "money Alice 1000");
        sell("Bob", "DIAMOND_SWORD", 100);
        sell("Bob", "STONE", 10);
        String out = run("as Alice ah", "click Alice 0");
        // Slot 0 toggles the Tools category: the first click leaves only the sword, and the second
        // click brings the stone back.
        assertHas(out, "  0 IRON_PICKAXE x1 Tools | Selected", "  9 DIAMOND_SWORD");
        assertLacks(out.substring(out.lastIndexOf("[Alice menu]")), "STONE x1 Stone");
        assertHas(run("click Alice 0"), "  0 IRON_PICKAXE x1 Tools | Click to filter", "  9 STONE x1 Stone");

        // A right click opens Inspect, whose slot 15 adds a watch; a drop click on the listing
        // removes the watch again.
        assertHas(run("click Alice 9 right"), "[Alice menu] SilkAH ▸ Inspect", "  11 LIME_CONCRETE x1 Buy", "  13 STONE x1 | Price: $10.00 | Seller: Bob");
        assertHas(run("click Alice 15"), "[Alice] Watching STONE.");
        assertHas(run("click Alice 18"), "[Alice menu] SilkAH ▸ Auction House");
        assertHas(run("click Alice 9 drop"), "[Alice] Stopped watching STONE.");

        // A plain left click asks for confirmation, where slot 15 cancels and slot 11 buys;
        // shift_left buys straight away.
        assertHas(run("click Alice 9"), "[Alice menu] SilkAH ▸ Confirm Purchase", "  13 STONE x1 | Price: $10.00 | Seller: Bob");
        assertHas(run("click Alice 15"), "[Alice] Purchase cancelled.", "[Alice menu] SilkAH ▸ Auction House");
        run("click Alice 9");
        assertHas(run("click Alice 11"), "[Alice] Purchase complete for $10.00.", "[Alice menu] SilkAH ▸ Auction House", "  9 DIAMOND_SWORD");
        assertHas(run("click Alice 9 shift_left"), "[Alice] Purchase complete for $100.00.");
        // 1000 - 10 - 100 leaves 890.00.
        assertHas(run("look Alice"), "STONE x1", "DIAMOND_SWORD x1", "[Alice balance] 890.00");

        sell("Bob", "DIRT", 5);
        run("as Bob ah", "click Bob 9 shift_right");
        // The seller's own shift_right leaves the listing, while the admin's removes it and sends
        // the item to returns.
        assertEquals("1", sql("SELECT count(*) FROM listings"));
        run("as Admin ah", "click Admin 9 shift_right");
        assertEquals("0", sql("SELECT count(*) FROM listings"));
        assertEquals("1", sql("SELECT count(*) FROM returns"));
    }

    @Test
    void searchByTextLoreAndEnchantTypedInChat() throws Exception {
        run("join Alice", "join Bob");
        // Underscores in the name and lore options become spaces, which is why the listing shows
        // "Star Blade".
        sell("Bob", "DIAMOND_SWORD name=Star_Blade lore=Sharp_edge enchant=sharpness", 100);
        sell("Bob", "IRON_SWORD name=Plain_Blade", 50);
        assertHas(run("as Alice ah search"), "[Alice menu] SilkAH ▸ Search", "  13 NAME_TAG x1 Enter text");
        // The prompt closes the menu, and the typed reply is not broadcast to public chat.
        assertHas(run("click Alice 13"), "[Alice] Type your search query in chat.", "[Alice menu closed]");
        String out = run("chat Alice star");
        assertHas(out, "  5 NAME_TAG x1 Search: star", "  9 DIAMOND_SWORD x1 Star Blade");
        assertLacks(out, "Plain Blade", "[chat]");

        run("click Alice 5", "click Alice 26");
        run("click Alice 5", "click Alice 14");
        // Typing "cancel" drops the pending prompt and reopens the search menu.
        assertHas(run("chat Alice cancel"), "[Alice] Cancelled.", "[Alice menu] SilkAH ▸ Search");
        run("click Alice 14");
        out = run("chat Alice sharp");
        assertHas(out, "  9 DIAMOND_SWORD x1 Star Blade");
        assertLacks(out, "Plain Blade");
        run("click Alice 5", "click Alice 26", "click Alice 5", "click Alice 15");
        out = run("chat Alice sharpness");
        assertHas(out, "  9 DIAMOND_SWORD x1 Star Blade");
        assertLacks(out, "Plain Blade");

        run("click Alice 5", "click Alice 13");
        // After 600 ticks the prompt expires, so the next message goes to public chat.
        assertHas(run("tick 600"), "[Alice] Input timed out.");
        assertHas(run("chat Alice star"), "[chat] <Alice> star");
    }

    @Test
    void searchPresetsSortsMaterialAndSeller() throws Exception {
        run("join Alice", "join Bob", "join Carol");
        sell("Bob", "STONE", 10);
        sell("Bob", "DIAMOND", 600);
        sell("Carol", "DIAMOND", 6000);
        run("as Alice ah search");
        // Slot 24 applies a price preset that leaves only the 600.00 diamond out of 10, 600 and
        // 6000.
        String out = run("click Alice 24");
        assertHas(out, "  9 DIAMOND x1 Diamond | Price: $600.00");
        assertLacks(out, "$10.00", "$6,000.00");
        run("click Alice 5", "click Alice 26", "click Alice 5");
        // Slot 20 sorts by price from highest to lowest.
        assertHas(run("click Alice 20"), "  9 DIAMOND x1 Diamond | Price: $6,000.00", "  10 DIAMOND x1 Diamond | Price: $600.00", "  11 STONE");

        run("click Alice 5");
        // Slot 11 opens the material picker in search mode, so picking STONE returns to filtered
        // results.
        out = pickMaterial("Alice", run("click Alice 11"), "STONE");
        assertHas(out, "  9 STONE x1 Stone");
        assertLacks(out, "DIAMOND x1 Diamond");
        run("click Alice 5", "click Alice 26", "click Alice 5");
        out = run("click Alice 16");
        assertHas(out, "[Alice menu] SilkAH ▸ Pick a Seller", "PLAYER_HEAD x1 Carol | Online");
        out = run("click Alice " + slot(out, "PLAYER_HEAD x1 Carol"));
        assertHas(out, "  9 DIAMOND x1 Diamond | Price: $6,000.00");
        assertLacks(out, "$600.00");
        run("click Alice 5", "click Alice 16");
        // Slot 49 of the seller picker asks for a typed name; "bob" in lower case still finds that
        // seller's two listings.
        assertHas(run("click Alice 49"), "[Alice] Type the seller name/UUID to search for.");
        out = run("chat Alice bob");
        assertHas(out, "  9 DIAMOND x1 Diamond | Price: $600.00", "  10 STONE");
        assertLacks(out, "$6,000.00");
    }

    @Test
    void filtersMenuCategoryMyListingsAndClear() throws Exception {
        run("join Alice", "join Bob");
        sell("Alice", "STONE", 5);
        sell("Bob", "DIAMOND_SWORD", 100);
        assertHas(run("as Alice ah", "click Alice 6"), "[Alice menu] SilkAH ▸ Filters", "  16 PLAYER_HEAD x1 My Listings");
        // My Listings keeps only the clicking player's stone; slot 26 of Filters clears it, and
        // slot 10 selects the Tools category.
        String out = run("click Alice 16");
        assertHas(out, "  9 STONE x1 Stone");
        assertLacks(out, "DIAMOND_SWORD x1");
        run("click Alice 6");
        assertHas(run("click Alice 26"), "  9 DIAMOND_SWORD", "  10 STONE");
        run("click Alice 6");
        out = run("click Alice 10");
        assertHas(out, "  0 IRON_PICKAXE x1 Tools | Selected", "  9 DIAMOND_SWORD");
        assertLacks(out, "STONE x1 Stone");
    }

    @Test
    void watchlistMenuAddEditSuggestRemoveClear() throws Exception {
        run("join Alice", "join Bob");
        assertHas(run("as Alice ah", "click Alice 8"), "[Alice menu] SilkAH ▸ Watchlist", "  49 LIME_CONCRETE x1 Add Watch");
        // From the watchlist, slot 49 opens the picker in watch mode, so the pick leads to Edit
        // Watch.
        String out = pickMaterial("Alice", run("click Alice 49"), "DIAMOND");
        assertHas(out, "[Alice menu] SilkAH ▸ Edit Watch", "  4 DIAMOND x1 Diamond | Min: — | Max: —");
        // Slot 21 sets the min to 500.00, and slot 33 prompts for a typed max.
        assertHas(run("click Alice 21"), "  4 DIAMOND x1 Diamond | Min: 500.00 | Max: —");
        assertHas(run("click Alice 33"), "[Alice] Type the maximum price for this watch.");
        // The typed "1,000" with a thousands separator is read as 1000.
        assertHas(run("chat Alice 1,000"), "  4 DIAMOND x1 Diamond | Min: 500.00 | Max: 1,000.00");
        run("click Alice 10");
        assertHas(run("chat Alice gem"), "Max: 1,000.00 | Name contains: gem");
        out = run("click Alice 49");
        assertHas(out, "[Alice] Watching DIAMOND (min 500.00, max 1,000.00).", "[Alice menu] SilkAH ▸ Watchlist",
                "  0 DIAMOND x1 Diamond | Min: 500.00 | Max: 1,000.00 | Name contains: gem");
        assertHas(run("as Alice ah watch list"), "[Alice] - DIAMOND min 500.00 max 1,000.00");
        // The named diamond at 600 matches every condition; the unnamed one at 700 fails the
        // name-contains condition.
        assertHas(run("give Bob DIAMOND name=Green_Gem", "as Bob ah sell 600"), "[Alice] Watched item listed: DIAMOND for $600.00.");
        assertLacks(run("give Bob DIAMOND", "as Bob ah sell 700"), "[Alice] Watched");

        run("as Alice ah", "click Alice 8");
        // Slot 50 opens suggestions, and picking one opens an empty Edit Watch for it; slot 45
        // then returns to the watchlist.
        out = run("click Alice 50");
        assertHas(out, "[Alice menu] SilkAH ▸ Suggestions", "  0 DIAMOND x1 Diamond");
        assertHas(run("click Alice 0"), "[Alice menu] SilkAH ▸ Edit Watch", "  4 DIAMOND x1 Diamond | Min: — | Max: —");
        run("click Alice 45");
        assertHas(run("click Alice 0 right"), "[Alice] Stopped watching DIAMOND.");
        run("as Alice ah watch add stone", "as Alice ah", "click Alice 8");
        // Slot 53 clears the whole watchlist.
        assertHas(run("click Alice 53"), "[Alice] Watchlist cleared.");
        assertEquals("0", sql("SELECT count(*) FROM watches"));
    }

    @Test
    void listItemMenuPriceInChatDurationAndConfirm() throws Exception {
        run("join Alice", "give Alice DIAMOND_SWORD");
        assertHas(run("as Alice ah", "click Alice 29"), "[Alice menu] SilkAH ▸ List Item", "  4 DIAMOND_SWORD x1", "  11 GOLD_INGOT x1 Set Price: $-",
                "  20 CLOCK x1 1h", "  23 CLOCK x1 24h", "  24 CLOCK x1 48h");
        // Confirming before a price is set is refused, and the item stays in hand.
        assertHas(run("click Alice 15"), "[Alice] Please enter a valid price greater than 0.");
        assertHas(run("look Alice"), "[Alice hand] DIAMOND_SWORD x1");
        assertEquals("0", sql("SELECT count(*) FROM listings"));
        assertHas(run("click Alice 11"), "[Alice] Type the price for your listing.");
        assertHas(run("chat Alice 250"), "  11 GOLD_INGOT x1 Set Price: $250.00");
        // Slot 22 selects the 12h duration that the confirmation then reports.
        run("click Alice 22");
        assertHas(run("click Alice 15"), "[Alice] Listed your item for $250.00 for 12h.", "[Alice menu] SilkAH ▸ Auction House", "  9 DIAMOND_SWORD");
        assertHas(run("look Alice"), "[Alice hand] empty");
        assertEquals("250.0", sql("SELECT price FROM listings"));
    }

    @Test
    void returnsMenuCountsAndClaims() throws Exception {
        run("join Alice");
        run("as Alice ah cancel " + sell("Alice", "STONE", 10));
        assertHas(run("as Alice ah", "click Alice 33"), "[Alice menu] SilkAH ▸ Returns", "  13 CHEST x1 Alice: 1 item(s) waiting", "  15 LIME_CONCRETE x1 Claim");
        // Claiming from the menu redraws it with the count at 0.
        assertHas(run("click Alice 15"), "[Alice] Claimed 1 item.", "  13 CHEST x1 Alice: 0 item(s) waiting");
        assertHas(run("look Alice"), "[Alice hand] STONE x1");
        assertHas(run("click Alice 18"), "[Alice menu] SilkAH ▸ Auction House");
    }
}
