/*
 * Drives the auction end to end on a simulated server. Each test joins players, runs commands and
 * menu clicks written as text lines, and checks the returned transcript for fragments with
 * assertContains. The tests cover menu navigation, listing from the hand, buying and cancelling
 * both by click and by id, paging, selling land, returning expired items, loading a partly broken
 * save file, and the duration parser. Each test builds its own server over its own temporary
 * directory, so no listings or balances carry over between tests.
 */
package com.evlevo.economyx;

import static com.evlevo.economyx.TestServer.assertContains;
import static com.evlevo.economyx.TestServer.listingId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evlevo.economyx.auction.ListingDurationParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuctionTest {

    /**
     * JUnit gives each test a new empty directory, and the plugin's files live under it, as the
     * auctions.yml path below shows.
     */
    @TempDir
    Path dir;

    @Test
    void gtlMenuOpensWithItsSoundAndLeadsToEachView() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice");
        assertContains(server.run("Alice /gtl"), "[Alice] * opened \"Global Trade Listing\"", "[Alice] * sound BLOCK_CHEST_OPEN");
        // Main menu slots as used here: 20 browse all, 21 items, 22 land, 23 my listings, 24 sell
        // land. Slot 49 goes back to the main menu. With nothing listed, every view has a single
        // page.
        assertContains(server.run("Alice click 20", "Alice click 49"), "opened \"Browse All (1/1)\"", "opened \"Global Trade Listing\"");
        assertContains(server.run("Alice click 21", "Alice click 49"), "opened \"Browse Items (1/1)\"");
        assertContains(server.run("Alice click 22", "Alice click 49"), "opened \"Browse Land (1/1)\"");
        assertContains(server.run("Alice click 23", "Alice click 49"), "opened \"My Listings (1/1)\"");
        assertContains(server.run("Alice click 24"), "opened \"Sell Land (1/1)\"");
    }

    @Test
    void listingAnItemTakesTheStackFromTheHand() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "give Alice DIAMOND 3");
        // The whole diamond stack is listed for two hours, and the ID printed after it is what buy
        // and cancel take.
        assertContains(server.run("Alice /gtl add 50 2h"), "[Alice] Listed diamond for $50.00 for 2h (ID: ",
                "[Alice] * sound BLOCK_NOTE_BLOCK_PLING");
        assertFalse(server.run("Alice inv").contains("DIAMOND"));
        // The first listing took the stack, so the hand is empty and a second add is refused.
        assertContains(server.run("Alice /gtl add 50 2h"), "[Alice] Hold the item you want to sell in your main hand.");
        server.run("give Alice STONE 1");
        // The named material must match what is held. Matching ignores case, since "stone"
        // succeeds two lines further on.
        assertContains(server.run("Alice /gtl add 5 1h DIAMOND"), "[Alice] Held item does not match DIAMOND.");
        // The price 5 passes, so 0h reaches the duration parser and fails there.
        assertContains(server.run("Alice /gtl add 5 0h"), "[Alice] Duration must be greater than zero.");
        assertContains(server.run("Alice /gtl add 5 1h stone"), "[Alice] Listed stone for $5.00 for 1h");
    }

    @Test
    void buyingByClickAndById() throws Exception {
        TestServer server = new TestServer(dir);
        // Bob gets 100 from the op Alice and buys her diamond at 60, which leaves 100 - 60 = 40
        // for him and 60 for her.
        server.run("join Alice", "join Bob", "op Alice", "Alice /eco give Bob 100", "give Alice DIAMOND 1",
                "Alice /gtl add 60 1d");
        // Click 20 opens browse all and click 10 is its first listing slot; clicking that slot
        // buys the listing.
        assertContains(server.run("Bob /gtl", "Bob click 20", "Bob click 10"), "[Bob] Purchased diamond from Alice.",
                "[Alice] Bob bought your listing for $60.00.", "[Alice] * sound ENTITY_PLAYER_LEVELUP");
        assertContains(server.run("Bob inv", "Bob /balance", "Alice /balance"), "[Bob] inv 0: DIAMOND x1",
                "[Bob] Balance: $40.00", "[Alice] Balance: $60.00");

        server.run("give Alice STONE 1");
        // listingId pulls the printed ID out of the listing message so it can be typed back.
        String id = listingId(server.run("Alice /gtl add 50 1d"));
        // Bob holds 40 against a price of 50, so he is refused. After 10 more he has exactly 50
        // and the purchase goes through.
        assertContains(server.run("Bob /gtl buy " + id), "[Bob] You need $50.00 to buy this listing.");
        assertContains(server.run("Alice /gtl buy " + id), "[Alice] You cannot buy your own listing.");
        server.run("Alice /eco give Bob 10");
        assertContains(server.run("Bob /gtl buy " + id), "[Bob] Purchased stone from Alice.");
        // A bought listing is removed, so its ID no longer resolves.
        assertContains(server.run("Bob /gtl buy " + id), "[Bob] No listing found with ID " + id + ".");
    }

    @Test
    void browsePagesForwardFromTheFirstPage() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "op Alice", "join Bob");
        // Twenty-nine listings need two browse pages. Slot 45, previous page, stays on page 1 from
        // the first page, and slot 53 moves to page 2.
        for (int listing = 1; listing <= 29; listing++) {
            server.run("give Alice DIAMOND 1", "Alice /gtl add " + listing + " 1d");
        }
        assertContains(server.run("Bob /gtl", "Bob click 20"), "opened \"Browse All (1/2)\"");
        assertContains(server.run("Bob click 45"), "opened \"Browse All (1/2)\"");
        assertContains(server.run("Bob click 53"), "opened \"Browse All (2/2)\"");
    }

    @Test
    void cancellingByClickAndById() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "give Alice DIAMOND 1", "Alice /gtl add 5 1h");
        // Clicking her own listing in My Listings cancels it, reopens that view and returns the
        // diamond to her first slot.
        assertContains(server.run("Alice /gtl", "Alice click 23", "Alice click 10"), "[Alice] Removed listing ",
                "[Alice] * sound UI_BUTTON_CLICK", "opened \"My Listings (1/1)\"");
        assertContains(server.run("Alice inv"), "[Alice] inv 0: DIAMOND x1");

        String id = listingId(server.run("Alice /gtl add 5 1h"));
        // Only the seller may cancel; anyone else is refused by id.
        assertContains(server.run("Bob /gtl cancel " + id), "[Bob] You do not own that listing.");
        assertContains(server.run("Alice /gtl cancel " + id), "[Alice] Removed listing " + id + ".");
    }

    @Test
    void sellingLandMakesTheBuyerItsOwner() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "op Alice", "Alice /eco give Bob 100",
                "Alice tp 0 64 0", "Alice /claim pos1", "Alice tp 4 66 4", "Alice /claim pos2", "Alice /claim create Farm");
        // Sell Land lists her claims, and slot 10 picks Farm to open its price menu. The two
        // clicks that follow end with the land listed at $20.00.
        assertContains(server.run("Alice /gtl", "Alice click 24", "Alice click 10"), "opened \"Set Land Price\"");
        assertContains(server.run("Alice click 20", "Alice click 24"), "[Alice] Listed land \"Farm\" for $20.00");
        // The claim-listed check wired at startup blocks unclaiming land that is on the auction.
        assertContains(server.run("Alice /claim unclaim"), "[Alice] You cannot unclaim land that is listed on the auction.");

        assertContains(server.run("Bob /gtl", "Bob click 22", "Bob click 10"), "[Bob] Purchased land \"Farm\" from Alice.",
                "[Alice] Bob bought your land listing for $20.00.");
        // Ownership moves to the buyer, and Bob pays 20 of his 100.
        assertContains(server.run("Bob /claim info", "Bob /balance"), "[Bob] \"Farm\" is owned by Bob.", "[Bob] Balance: $80.00");
    }

    @Test
    void expiredListingsGoBackToOnlineSellersAndToOthersOnTheirNextJoin() throws Exception {
        // The extra settings line makes the expiry check run every tick. Both listings last one
        // second, and wait 1 lets that second pass before tick(2) runs the check.
        TestServer server = new TestServer(dir, "auction", "expiration-check-interval-ticks: 1");
        server.run("join Alice", "join Bob", "give Alice DIAMOND 1", "give Bob STONE 1",
                "Alice /gtl add 5 1s", "Bob /gtl add 5 1s", "quit Bob", "wait 1");
        server.tick(2);
        // Alice is online, so her diamond is back at once. Bob quit first, so his stone comes back
        // with a message when he joins again.
        assertContains(server.run("Alice inv"), "[Alice] inv 0: DIAMOND x1");
        assertContains(server.run("join Bob", "Bob inv"), "[Bob] Returned 1 expired auction item(s) to you.",
                "[Bob] inv 0: STONE x1");
    }

    @Test
    void loadSkipsBadEntriesAndKeepsTheRest() throws Exception {
        // This builds one well-formed ITEM entry. Each of the four after it breaks one thing: a
        // key that is not a UUID, an unknown type, a LAND entry with only seller and price, and
        // item text that is not Base64.
        ItemStack diamond = new ItemStack(Material.DIAMOND);
        String item = Base64.getEncoder().encodeToString(diamond.serializeAsBytes());
        String seller = UUID.randomUUID().toString();
        String good = "  " + UUID.randomUUID() + ": {type: ITEM, seller: " + seller + ", price: '5', item: " + item + "}\n";
        Path auctions = dir.resolve("plugins/EconomyX/auctions.yml");
        Files.createDirectories(auctions.getParent());
        Files.writeString(auctions, "listings:\n" + good
                + "  not-a-uuid: {type: ITEM, seller: " + seller + ", price: '5', item: " + item + "}\n"
                + "  " + UUID.randomUUID() + ": {type: BOGUS, seller: " + seller + ", price: '5'}\n"
                + "  " + UUID.randomUUID() + ": {type: LAND, seller: " + seller + ", price: '5'}\n"
                + "  " + UUID.randomUUID() + ": {type: ITEM, seller: " + seller + ", price: '5', item: '%%%'}\n");
        TestServer server = new TestServer(dir);
        // A listing stored without expires-at gets 28 days from its creation.
        assertContains(server.run("join Alice", "Alice /gtl", "Alice click 20", "Alice view"),
                "[1 active listings |", "Expires: 27d 23h left");
    }

    @Test
    void durationsTakeOneUnitUpToTwentyEightDays() {
        // Each duration is one number and one unit. For example, 90m is 90 × 60 000 = 5 400 000
        // ms. Surrounding spaces and upper case are accepted, as in " 2D ". 4w is 28 days, exactly
        // the maximum, and 29d is over it.
        assertEquals(5_400_000L, ListingDurationParser.parseToMillis("90m"));
        assertEquals(172_800_000L, ListingDurationParser.parseToMillis(" 2D "));
        assertEquals(2_419_200_000L, ListingDurationParser.parseToMillis("4w"));
        assertEquals(1_000L, ListingDurationParser.parseToMillis("1s"));
        assertEquals("Maximum listing duration is 28d.",
                assertThrows(IllegalArgumentException.class, () -> ListingDurationParser.parseToMillis("29d")).getMessage());
        assertEquals("Duration must be greater than zero.",
                assertThrows(IllegalArgumentException.class, () -> ListingDurationParser.parseToMillis("0x")).getMessage());
        // An unknown unit, a missing number and blank text all throw.
        assertThrows(IllegalArgumentException.class, () -> ListingDurationParser.parseToMillis("5y"));
        assertThrows(IllegalArgumentException.class, () -> ListingDurationParser.parseToMillis("h"));
        assertThrows(IllegalArgumentException.class, () -> ListingDurationParser.parseToMillis(" "));
        // 93 600 000 ms is 26 hours, shown as 1d 2h. Less than a second still reads 1s.
        assertEquals("1d 2h", ListingDurationParser.formatDuration(93_600_000L));
        assertEquals("1s", ListingDurationParser.formatDuration(400L));
    }
}
