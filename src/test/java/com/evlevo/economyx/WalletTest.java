/*
 * Checks the wallet commands end to end. Each test starts a TestServer in a fresh JUnit temporary
 * folder and feeds it console lines such as "join Alice", "op Alice" or "Alice /pay Bob 5". It
 * then asserts that the captured output contains the expected chat lines. With plain
 * TestServer(dir) a new player starts at $0.00, so tests that need money first make a player
 * operator and use /eco give. The last test calls the static WalletManager helpers directly, with
 * no server.
 */
package com.evlevo.economyx;

import static com.evlevo.economyx.TestServer.assertContains;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evlevo.economyx.wallet.WalletManager;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WalletTest {

    @TempDir
    Path dir;

    @Test
    void balanceShowsTheStartingBalance() throws Exception {
        // The extra arguments set default-balance to 12.5, so Alice's new wallet shows $12.50
        // instead of $0.00.
        TestServer server = new TestServer(dir, "wallet", "default-balance: '12.5'");
        assertContains(server.run("join Alice", "Alice /balance"), "[Alice] Balance: $12.50");
    }

    @Test
    void payMovesMoneyAndPlaysBothSounds() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "op Alice", "Alice /eco give Alice 100");
        assertContains(server.run("Alice /pay Bob 25.5"),
                "[Alice] You paid Bob $25.50.", "[Bob] Alice paid you $25.50.",
                "[Alice] * sound ENTITY_EXPERIENCE_ORB_PICKUP", "[Bob] * sound ENTITY_EXPERIENCE_ORB_PICKUP");
        // 100 given minus 25.5 paid leaves 74.5 for Alice, and Bob, who had nothing, ends at 25.5.
        assertContains(server.run("Alice /balance", "Bob /balance"), "[Alice] Balance: $74.50", "[Bob] Balance: $25.50");
    }

    @Test
    void payRefusesBadAmountsAbsentPlayersAndTooLittleMoney() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob");
        assertContains(server.run("Alice /pay Bob abc"), "[Alice] Invalid amount: abc");
        assertContains(server.run("Alice /pay Bob -5"), "[Alice] Amount must be greater than zero.");
        assertContains(server.run("Alice /pay Nobody 5"), "[Alice] Player Nobody is not online.");
        // Alice still has $0.00 here, so even a valid amount of 5 is refused.
        assertContains(server.run("Alice /pay Bob 5"), "[Alice] You need $5.00 to pay that.");
        assertContains(server.run("Alice /pay Bob"), "[Alice] /pay <player> <amount>");
        // Bob still at $0.00 shows that none of the refused payments moved money.
        assertContains(server.run("Bob /balance"), "[Bob] Balance: $0.00");
    }

    @Test
    void adminMoneyIsForOperatorsOnly() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob");
        assertContains(server.run("Bob /eco give Bob 5"), "[Bob] You do not have permission to use this command.");
        server.run("op Alice");
        assertContains(server.run("Alice /eco give Bob 100"), "[Alice] Bob's balance is now $100.00.");
        assertContains(server.run("Alice /eco take Bob 30"), "[Alice] Bob's balance is now $70.00.");
        // Taking 500 from a balance of 70 stops at $0.00 instead of going negative.
        assertContains(server.run("Alice /eco take Bob 500"), "[Alice] Bob's balance is now $0.00.");
        // 12.345 rounds half up to 12.35.
        assertContains(server.run("Alice /eco set Bob 12.345"), "[Alice] Bob's balance is now $12.35.");
        assertContains(server.run("Alice /eco set Bob -1"), "[Alice] Amount cannot be negative.");
        assertContains(server.run("Alice /eco set Bob 0"), "[Alice] Bob's balance is now $0.00.");
    }

    @Test
    void walletsAreReadBackAfterARestart() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "op Alice", "Alice /eco give Alice 42.5");
        server.restart();
        // Alice has to join again after the restart, and her 42.5 comes back from what the first
        // run wrote into the same dir.
        assertContains(server.run("join Alice", "Alice /balance"), "[Alice] Balance: $42.50");
    }

    @Test
    void amountsRoundHalfUpAndShortFormatRoundsFirst() {
        // Rounding half up turns 1.005 into 1.01, where half-even rounding would give 1.00.
        assertEquals(new BigDecimal("1.01"), WalletManager.parseAmount("1.005"));
        assertEquals("999.5", WalletManager.formatBalanceShort(new BigDecimal("999.5")));
        assertEquals("100", WalletManager.formatBalanceShort(new BigDecimal("100.00")));
        // 999.999 first rounds to 1000.00, which reaches the thousands, so it prints as 1k.
        assertEquals("1k", WalletManager.formatBalanceShort(new BigDecimal("999.999")));
        // 1234.56 over 1000 is 1.23456, shown to two places as 1.23k; trailing zeros are dropped,
        // as 100.00 gives 100.
        assertEquals("1.23k", WalletManager.formatBalanceShort(new BigDecimal("1234.56")));
        assertEquals("2.5m", WalletManager.formatBalanceShort(new BigDecimal("2500000")));
        assertEquals("-1.5k", WalletManager.formatBalanceShort(new BigDecimal("-1500")));
        assertEquals("3t", WalletManager.formatBalanceShort(new BigDecimal("3000000000000")));
    }
}
