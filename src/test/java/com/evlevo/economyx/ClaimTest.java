/*
 * Tests claims on the same text-driven simulated server: corner selection with its block preview,
 * creation with name, size, count, overlap and cost checks, info, trust and unclaim, the paged
 * claim list menu, paid teleports with a warmup and refund, build protection, and ClaimArea's
 * overlap and volume arithmetic. Tests that change settings pass a section name and YAML lines to
 * TestServer, and each test gets its own temporary directory.
 */
package com.evlevo.economyx;

import static com.evlevo.economyx.TestServer.assertContains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlevo.economyx.claim.ClaimArea;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimTest {

    /**
     * Each test gets a fresh directory, so claims and balances never carry over.
     */
    @TempDir
    Path dir;

    /** Claims the box from (x1, y1, z1) to (x2, y2, z2) for the player, who ends at the second corner. */
    private static String claim(TestServer server, String player, String name, String corner1, String corner2) {
        // Corners are passed as "x y z" text because the tp line takes them as written. The
        // outputs of all five lines come back together, so callers can check the create reply.
        return server.run(player + " tp " + corner1, player + " /claim pos1", player + " tp " + corner2,
                player + " /claim pos2", player + " /claim create " + name);
    }

    @Test
    void selectionShowsAPreviewWarnsOfConflictsAndCanBeCancelled() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob");
        claim(server, "Alice", "Home", "0 64 0", "4 66 4");
        // pos2 is refused until pos1 has been set.
        assertContains(server.run("Bob /claim pos2"), "[Bob] Set position 1 first with /claim pos1.");
        // Bob's corner at 10,64,10 is reported too close to Alice's land, which ends at 4 on x and
        // z. The preview marks the chosen spot with a diamond block one below his feet.
        assertContains(server.run("Bob tp 10 64 10", "Bob /claim pos1"),
                "[Bob] Position 1 set to 10, 64, 10. Too close to land owned by Alice.",
                "[Bob] * 5 block change(s) sent: DIAMOND_BLOCK@10,63,10");
        // Cancelling sends the real grass block back to the preview spots. A second cancel then
        // has nothing to cancel.
        assertContains(server.run("Bob /claim cancel"), "[Bob] Claim selection cancelled.", "[Bob] * 5 block change(s) sent: GRASS_BLOCK@10,63,10");
        assertContains(server.run("Bob /claim cancel"), "[Bob] You do not have a claim selection in progress.");
    }

    @Test
    void createClaimChargesItsCost() throws Exception {
        // The claims section sets the cost to 25, so 30 - 25 leaves Alice 5.
        TestServer server = new TestServer(dir, "claims", "cost: '25'");
        server.run("join Alice", "op Alice", "Alice /eco give Alice 30");
        assertContains(claim(server, "Alice", "Home Base", "0 64 0", "9 70 9"), "[Alice] Claimed \"Home Base\" for 25.00.");
        assertContains(server.run("Alice /balance", "Alice /claim info"), "[Alice] Balance: $5.00",
                "[Alice] \"Home Base\" is owned by Alice.");
    }

    @Test
    void createRefusesBadNamesSelectionsSizesCountsAndMissingMoney() throws Exception {
        TestServer server = new TestServer(dir, "claims",
                "cost: '25'\nmax-area-blocks: 100\nmax-per-player: 1\nmax-name-length: 8");
        server.run("join Alice", "op Alice");
        // Name rules are checked before the selection, so with no corners set the empty, long and
        // symbol-bearing names are each refused first.
        assertContains(server.run("Alice /claim create"), "[Alice] Claim name cannot be empty.");
        assertContains(server.run("Alice /claim create Far Too Long"), "[Alice] Claim name cannot be longer than 8 characters.");
        assertContains(server.run("Alice /claim create Bad!"), "[Alice] Claim name can only use letters");
        assertContains(server.run("Alice /claim create Home"), "[Alice] Set both positions first with /claim pos1 and /claim pos2.");
        // Corners count inclusively: 0..9 by 64..73 by 0..9 is 10 × 10 × 10 = 1000 blocks, past
        // the limit of 100.
        assertContains(claim(server, "Alice", "Home", "0 64 0", "9 73 9"),
                "[Alice] Claim area is too large (1000 blocks). Maximum is 100.");
        // 3 × 3 × 3 = 27 blocks fits the limit, but Alice has no money yet.
        assertContains(claim(server, "Alice", "Home", "0 64 0", "2 66 2"), "[Alice] You need 25.00 to claim this area.");
        // The Home selection is still held, so once she is paid the bare create succeeds.
        server.run("Alice /eco give Alice 100", "Alice /claim create Home");
        // Names clash regardless of case.
        assertContains(server.run("Alice /claim create home"), "[Alice] You already have a claim named \"home\".");
        // She already has her one allowed claim, yet the overlap message comes first, so overlap
        // with her own claims is checked before the count.
        assertContains(claim(server, "Alice", "Second", "1 64 1", "3 64 3"),
                "[Alice] You cannot claim here. This selection overlaps one of your existing claims.");
        assertContains(claim(server, "Alice", "Second", "20 64 20", "21 64 21"), "[Alice] You have reached the maximum of 1 claims.");
        // Only the successful create was charged: 100 - 25 = 75.
        assertContains(server.run("Alice /balance"), "[Alice] Balance: $75.00");
    }

    @Test
    void infoUnclaimAndTrust() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "Bob tp 2 64 2");
        assertContains(server.run("Bob /claim info"), "[Bob] This location is not claimed.");
        claim(server, "Alice", "Home", "0 64 0", "4 66 4");
        assertContains(server.run("Bob /claim info"), "[Bob] \"Home\" is owned by Alice.");
        assertContains(server.run("Bob /claim trust Alice"), "[Bob] You do not own this area.");
        // Trusting needs ownership of the claim stood in, and the owner cannot trust herself or
        // trust the same player twice.
        assertContains(server.run("Alice /claim trust Alice"), "[Alice] You cannot trust yourself.");
        assertContains(server.run("Alice /claim trust Bob"), "[Alice] Trusted Bob on claim \"Home\".");
        assertContains(server.run("Alice /claim trust Bob"), "[Alice] Bob already has access to this claim.");
        assertContains(server.run("Bob /claim unclaim"), "[Bob] You do not own this area.");
        // Only the owner can unclaim, and afterwards the spot reads as unclaimed again.
        assertContains(server.run("Alice /claim unclaim"), "[Alice] Unclaimed \"Home\".");
        assertContains(server.run("Bob /claim info"), "[Bob] This location is not claimed.");
    }

    @Test
    void claimListMenuHighlightsTeleportsSellsPagesAndCloses() throws Exception {
        TestServer server = new TestServer(dir, "claims", "max-per-player: 30");
        server.run("join Alice");
        // Twenty-nine one-block claims two blocks apart, at x = 0, 2, … 56, fit under the raised
        // limit of 30 and fill two list pages.
        for (int claim = 0; claim < 29; claim++) {
            claim(server, "Alice", "c" + claim, (claim * 2) + " 64 0", (claim * 2) + " 64 0");
        }
        assertContains(server.run("Alice /claim list"), "opened \"Your Claims (1/2)\"");
        // Slot 53 pages forward and slot 45 pages back.
        assertContains(server.run("Alice click 53"), "opened \"Your Claims (2/2)\"");
        assertContains(server.run("Alice click 45"), "opened \"Your Claims (1/2)\"");
        // Each claim is one block, so its outline is one corner block.
        assertContains(server.run("Alice click 10"), "[Alice] Highlighted \"c", "[Alice] * 1 block change(s) sent: DIAMOND_BLOCK@");
        // A right click on a claim opens its sale price menu, and 49 there goes back to the list.
        assertContains(server.run("Alice click 10 right"), "opened \"Set Land Price\"");
        assertContains(server.run("Alice click 49"), "opened \"Your Claims (1/2)\"");
        // Shift-left closes the list and asks to confirm a teleport at $50.00. This test changes
        // no teleport settings, so that price comes from the unchanged settings.
        assertContains(server.run("Alice click 10 shift_left"), "[Alice] * closed \"Your Claims (1/2)\"",
                "[Alice] Teleport to \"c", "\" for $50.00? Use /claim tp accept to confirm.");
        // On the list itself, slot 49 closes the menu.
        assertContains(server.run("Alice /claim list", "Alice click 49"), "[Alice] * closed \"Your Claims (1/2)\"");
    }

    @Test
    void claimTeleportChargesWaitsAndRefundsWhenThePlayerMoves() throws Exception {
        // Teleports cost 50 and wait one second.
        TestServer server = new TestServer(dir, "claims", "list-teleport:\n  cost: '50'\n  warmup-seconds: 1");
        server.run("join Alice", "op Alice", "Alice /eco give Alice 100");
        claim(server, "Alice", "Home", "0 64 0", "4 66 4");
        assertContains(server.run("Alice /claim tp accept"), "[Alice] You have no pending claim teleport.");
        assertContains(server.run("Alice /claim tp Nope"), "[Alice] You do not have a claim named \"Nope\".");
        // Alice stands well away from Home before she asks.
        server.run("Alice tp 50 64 50", "Alice /claim tp Home");
        // Accepting charges at once: 100 - 50 leaves 50.
        assertContains(server.run("Alice /claim tp accept", "Alice /balance"),
                "[Alice] Teleporting to \"Home\" in 1 seconds. Stand still! Charged $50.00.", "[Alice] Balance: $50.00");
        // Moving a block during the warmup cancels the teleport, and the 50 is refunded back to
        // 100.
        server.run("Alice tp 51 64 50");
        server.tick(5);
        assertContains(server.run("Alice /balance"), "[Alice] Balance: $100.00");

        // This time she stands still through the warmup, lands at 4.5, 64.0, 4.5 and stays charged
        // at 50.
        server.run("Alice /claim tp Home", "Alice /claim tp accept", "wait 1");
        server.tick(5);
        assertContains(server.run("Alice status", "Alice /balance"), "[Alice] at 4.5, 64.0, 4.5", "[Alice] Balance: $50.00");
    }

    @Test
    void othersCannotBuildInAClaimUnlessTrustedNorBreakHighlightBlocks() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob");
        // The claim starts at y 63, so the ground layer is inside it.
        claim(server, "Alice", "Home", "0 63 0", "4 66 4");
        assertContains(server.run("Bob break 2 63 2", "Bob place STONE 2 64 2"),
                "[Bob] You cannot build in this claim.", "[Bob] * breaking was cancelled", "[Bob] * placing was cancelled");
        // Outside the claim at 20,63,20, Bob's break goes through.
        assertContains(server.run("Bob break 20 63 20"), "[Bob] * broke GRASS_BLOCK at 20.0, 63.0, 20.0");
        server.run("Alice /claim trust Bob");
        assertContains(server.run("Bob break 2 63 2", "Bob place STONE 2 64 2"),
                "[Bob] * broke GRASS_BLOCK at 2.0, 63.0, 2.0", "[Bob] * placed STONE at 2.0, 64.0, 2.0");
        // Highlight blocks from the list stay protected even from the owner, so breaking the
        // outline block at 1,63,0 is cancelled.
        assertContains(server.run("Alice /claim list", "Alice click 10", "Alice close", "Alice break 1 63 0"),
                "[Alice] You cannot break highlighted claim blocks.", "[Alice] * breaking was cancelled");
    }

    @Test
    void areasOverlapWhenTheyShareABlockAndCountTheirVolumeInLong() {
        UUID owner = UUID.randomUUID();
        // Bounds are inclusive on every axis, so sharing only the block 4,4,4 counts as overlap
        // while starting at x 5 does not.
        ClaimArea area = new ClaimArea(UUID.randomUUID(), "world", 0, 0, 0, 4, 4, 4, owner, "a");
        assertTrue(area.overlaps(new ClaimArea(UUID.randomUUID(), "world", 4, 4, 4, 8, 8, 8, owner, "b")));
        assertFalse(area.overlaps(new ClaimArea(UUID.randomUUID(), "world", 5, 0, 0, 8, 4, 4, owner, "c")));
        // Areas in different worlds never overlap, even with equal bounds.
        assertFalse(area.overlaps(new ClaimArea(UUID.randomUUID(), "nether", 0, 0, 0, 4, 4, 4, owner, "d")));
        // The area starting at x 6 overlaps once it is expanded by 2, which reaches x 4.
        assertTrue(area.overlaps(new ClaimArea(UUID.randomUUID(), "world", 6, 0, 0, 9, 4, 4, owner, "e").withExpansion(2)));
        // 10 × 5 × 10 = 500 blocks.
        assertEquals(500L, new ClaimArea(UUID.randomUUID(), "world", 0, 0, 0, 9, 4, 9, owner, "f").volume());
        // 100 000 × 384 × 100 000 is about 3.84 × 10^12, far past the int range, so volume has to
        // be a long.
        assertEquals(100_000L * 384 * 100_000L,
                new ClaimArea(UUID.randomUUID(), "world", 0, -64, 0, 99_999, 319, 99_999, owner, "g").volume());
    }
}
