/*
 * Tests coin flips, trades and teleport requests by sending player commands and menu clicks by raw
 * slot as console lines, then checking what they print. Flip results and trade completion arrive
 * on later ticks, so the tests advance time with tick and read that output apart from the output
 * of run. An operator funds the players with /eco give before each deal, and a player who was
 * given nothing holds $0.00.
 */
package com.evlevo.economyx;

import static com.evlevo.economyx.TestServer.assertContains;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Coin flips, trades and teleport requests: the jobs two players do together.
 */
class PlayerDealsTest {

    @TempDir
    Path dir;

    @Test
    void coinFlipLetsTheChallengerSetTheWagerAndPaysTheWinner() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "op Alice", "Alice /eco give Alice 100", "Alice /eco give Bob 100");
        assertContains(server.run("Alice /flip Bob"), "[Alice] Coin flip challenge sent to Bob.",
                "[Bob] Alice wants to coin flip. Use /flip Alice to accept.");
        assertContains(server.run("Bob /flip Alice"), "[Alice] * opened \"Coin Flip: Alice vs Bob\"",
                "[Bob] * opened \"Coin Flip: Alice vs Bob\"");
        // Bob's view shows the wager set by the clicks on slot 40, which both players' menus
        // share.
        assertContains(server.run("Alice click 40", "Bob click 40", "Bob view"), "slot 40: GOLD_INGOT x1 \"Wager: $20.00\"");
        // After Alice picks slot 10, Bob's pick at slot 16 is refused because it is not the
        // opposite side.
        assertContains(server.run("Alice click 10", "Bob click 16"), "[Bob] You must pick the opposite side of your opponent.");
        assertContains(server.run("Bob click 25", "Alice click 28", "Bob click 34"), "[Alice] * sound UI_BUTTON_CLICK");
        // 300 ticks, fifteen seconds at twenty ticks a second, give the flip time to finish and
        // pay out.
        server.tick(300);
        String balances = server.run("Alice /balance", "Bob /balance");
        // Either player may win, so the check only needs one balance at 120 and the other at 80,
        // the $20 wager having moved from loser to winner.
        assertTrue(balances.contains("Balance: $120.00") && balances.contains("Balance: $80.00"), balances);
        // Slot 49 cancels the flip and closes the menu for the opponent too.
        assertContains(server.run("Alice click 49"), "[Alice] Coin flip cancelled.", "[Bob] * closed \"Coin Flip: Alice vs Bob\"");
        // A flip cancelled mid-animation pays nobody, even once the same players start a new one.
        server.run("Alice /flip Bob", "Bob /flip Alice", "Alice click 10", "Bob click 25", "Alice click 28", "Bob click 34",
                "Alice click 49", "Alice /flip Bob", "Bob /flip Alice");
        // Only the second flip's menus are open at this point, with no sides picked, so a win
        // message here could only come from the cancelled flip.
        assertFalse(server.tick(300).contains("won the coin flip"));
        server.stop();
    }

    @Test
    void coinFlipFailsWhenAPlayerCannotCoverTheWager() throws Exception {
        TestServer server = new TestServer(dir);
        // Bob holds no money here, so the flip fails once both players have clicked through.
        server.run("join Alice", "join Bob", "op Alice", "Alice /eco give Alice 100", "Alice /flip Bob", "Bob /flip Alice");
        assertContains(server.run("Alice click 10", "Bob click 25", "Alice click 28", "Bob click 34"),
                "[Alice] Coin flip failed: Bob cannot cover the wager.", "[Bob] Coin flip failed: Bob cannot cover the wager.");
        // Money spent during the animation is checked again before the loser pays.
        server.run("Alice /eco give Bob 10", "Alice click 10", "Bob click 25", "Alice click 28", "Bob click 34",
                "Alice /eco set Alice 0", "Alice /eco set Bob 0");
        // Both balances were zeroed after the flip was confirmed, so only the check made before
        // the loser pays can stop it.
        String result = server.tick(300);
        assertContains(result, "cannot cover the wager.");
        assertFalse(result.contains("won the coin flip"), result);
        server.stop();
    }

    @Test
    void tradeSwapsTheOffersWhenBothConfirm() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "op Alice", "Alice /eco give Bob 100", "give Alice DIAMOND 1");
        assertContains(server.run("Alice /trade Bob", "Bob /trade Alice"), "[Bob] Alice wants to trade. Use /trade Alice to accept.",
                "[Alice] * opened \"Player Trade: Alice | Bob\"", "[Bob] * sound BLOCK_CHEST_OPEN");
        // Raw slot 81 is Alice's first hotbar slot below the 54-slot trade chest.
        server.run("Alice click 81", "Alice click 0", "Bob click 1", "Bob click 42");
        // The trade completes on the next tick, not inside the click.
        assertFalse(server.run("Alice click 37", "Bob click 43").contains("Trade completed."));
        // One tick later the diamond has reached Bob, and $10 of his 100 has gone to Alice.
        assertContains(server.tick(1), "[Alice] Trade completed.", "[Bob] * sound ENTITY_PLAYER_LEVELUP");
        assertContains(server.run("Bob inv", "Alice /balance", "Bob /balance"), "[Bob] inv 0: DIAMOND x1",
                "[Alice] Balance: $10.00", "[Bob] Balance: $90.00");
    }

    @Test
    void tradeRequestsExpireAndFailedOrCancelledTradesGiveOffersBack() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "join Carol", "give Alice DIAMOND 1", "give Bob DIAMOND 1", "Carol /trade Bob");
        // 1200 ticks, one minute, let Carol's request to Bob expire before Alice sends hers.
        server.tick(1200);
        assertContains(server.run("Alice /trade Bob"), "[Alice] Trade request sent to Bob.");
        server.run("Bob /trade Alice", "Alice click 36", "Alice click 37");
        server.tick(1);
        server.run("Bob click 43");
        // Alice was never given money, so when Bob confirms, the trade fails on player one's
        // balance on the next tick.
        assertContains(server.tick(1), "[Bob] Trade failed: player one has insufficient balance.");
        // Bob's double click in his own inventory does not collect Alice's offered diamond.
        server.run("Alice click 81", "Alice click 0", "Bob click 81", "Bob click 81 double_click", "Bob click 40");
        // Bob's click on slot 40 cancels, and both players get the message on the next tick.
        assertContains(server.tick(1), "[Alice] Trade cancelled.", "[Bob] Trade cancelled.");
        // Alice's offered diamond goes back to her first inventory slot, while Bob's own diamond
        // stays on his cursor, where his click on raw slot 81 put it.
        assertContains(server.run("Alice inv", "Bob inv"), "[Alice] inv 0: DIAMOND x1", "[Bob] cursor: DIAMOND x1");
    }

    @Test
    void teleportRequestsMoveTheRightPlayer() throws Exception {
        TestServer server = new TestServer(dir);
        // Bob is moved away first, so each teleport's destination shows which player moved.
        server.run("join Alice", "join Bob", "Bob tp 30 64 30");
        assertContains(server.run("Alice /tpa Bob"), "[Bob] Alice wants to teleport to you. Use /tpaccept or /tpadeny.");
        assertContains(server.run("Bob /tpaccept"), "[Alice] * teleported to 30.0, 64.0, 30.0", "[Alice] Teleported to Bob.",
                "[Bob] * sound ENTITY_ENDERMAN_TELEPORT");
        server.run("Alice tp 0 64 0");
        // /tpahere reverses the direction: Bob, the target, is moved to Alice at 0, 64, 0.
        assertContains(server.run("Alice /tpahere Bob", "Bob /tpaccept"), "[Bob] * teleported to 0.0, 64.0, 0.0",
                "[Bob] Teleported to Alice.");
        assertContains(server.run("Alice /tpa Bob", "Bob /tpadeny"), "[Bob] Teleport request denied.",
                "[Alice] Bob denied your teleport request.");
        assertContains(server.run("Alice /tpahere Bob", "Alice /tpahere cancel"), "[Alice] Teleport request cancelled.",
                "[Bob] Alice cancelled their teleport request.");
        // A cancelled request is gone for the target as well.
        assertContains(server.run("Bob /tpaccept"), "[Bob] You have no pending teleport request.");
    }

    @Test
    void teleportRequestsAreOnePerPlayerEachWayAndEndOnQuitOrTimeout() throws Exception {
        TestServer server = new TestServer(dir, "tpa", "request-timeout-seconds: 1");
        server.run("join Alice", "join Bob", "join Carol", "Alice /tpa Bob");
        // Alice's pending request to Bob blocks her from sending another to anyone, a repeat to
        // Bob, and a second incoming request for Bob from Carol.
        assertContains(server.run("Alice /tpa Carol"),
                "[Alice] Cancel your current request with /tpa cancel or /tpahere cancel before sending another.");
        assertContains(server.run("Alice /tpa Bob"), "[Alice] You already sent a teleport request to Bob.");
        assertContains(server.run("Carol /tpa Bob"), "[Carol] Bob already has a pending teleport request.");
        server.run("quit Alice");
        // Alice quitting ended her request, which frees Bob to receive Carol's.
        assertContains(server.run("Bob /tpaccept"), "[Bob] You have no pending teleport request.");
        assertContains(server.run("Carol /tpa Bob"), "[Carol] Teleport request sent to Bob.");
        // Waiting just past the one-second timeout removes Carol's request, after which she can
        // send again.
        server.run("wait 1", "wait 0.05");
        assertContains(server.run("Bob /tpaccept"), "[Bob] You have no pending teleport request.");
        assertContains(server.run("Carol /tpa Bob"), "[Carol] Teleport request sent to Bob.");
    }
}
