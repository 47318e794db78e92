/*
 * Drives combat tagging and dropped-item cleanup through TestServer console lines and asserts on
 * what they print. Each test builds its own server in a temporary folder, with any settings file
 * written before the start. The tag's countdown shows on the player's experience level, which is
 * why the tests set a level and bar and compare them afterwards.
 */
package com.evlevo.economyx;

import static com.evlevo.economyx.TestServer.assertContains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombatAndCleanupTest {

    @TempDir
    Path dir;

    @Test
    void hittingTagsBothPlayersAndBlocksOnlyEconomyCommands() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "join Carol", "join Dan", "op Carol");
        // Attacker and victim are both tagged, and each sees the countdown begin at level 20.
        assertContains(server.run("Alice attack Bob"), "[Alice] * xp level 20", "[Bob] * xp level 20");
        String refused = server.run("Bob /balance");
        assertContains(refused, "[Bob] You cannot use EconomyX commands while in combat.");
        assertFalse(refused.contains("Balance:"), refused);
        // The namespaced form of an EconomyX command is refused as well, while /help is not an
        // EconomyX command and falls through to the server's unknown-command reply.
        assertContains(server.run("Bob /economyx:pay Alice 1"), "[Bob] You cannot use EconomyX commands while in combat.");
        assertContains(server.run("Bob /help"), "[Bob] Unknown command.");
        // A projectile counts for its shooter, and operators are immune.
        assertContains(server.run("Dan shoot Carol"), "[Dan] * xp level 20");
        assertContains(server.run("Carol /balance"), "[Carol] Balance: $0.00");
    }

    @Test
    void theTagEndsAfterItsDuration() throws Exception {
        TestServer server = new TestServer(dir, "combat", "duration-seconds: 1");
        server.run("join Alice", "join Bob");
        Player bob = Bukkit.getPlayerExact("Bob");
        bob.setLevel(7);
        bob.setExp(0.5F);
        // With a tag lasting 1 second, the one-second wait plus five more ticks lets it run out
        // before Bob's next command.
        server.run("Alice attack Bob", "wait 1");
        server.tick(5);
        assertContains(server.run("Bob /balance"), "[Bob] Balance: $0.00");
        // The player's own level and bar come back, not the countdown's.
        assertContains(server.run("Bob status"), "level 7, exp 0.50");
    }

    @Test
    void quittingWhileTaggedDropsTheInventoryAndPaysAPenaltyToTheOpponent() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "op Alice", "Alice /eco give Bob 1234.56", "give Bob DIAMOND 2");
        Player bob = Bukkit.getPlayerExact("Bob");
        bob.setLevel(7);
        server.run("Alice /eco give Alice 0.01", "Alice attack Bob");
        // Bob's 1234.56 less the 12.35 paid to Alice leaves the 1222.21 he sees after rejoining
        // below.
        assertContains(server.run("quit Bob"), "[Alice] Bob combat logged. You received $12.35.",
                "[EconomyX] INFO Bob combat logged while fighting Alice.");
        // The level saved with the player who left is his own, not the countdown's.
        assertEquals(7, bob.getLevel());
        // The diamonds are dropped into the world, and after Bob rejoins, neither his inventory
        // nor his cursor holds them.
        assertContains(server.run("drops"), "[Server] drop DIAMOND x2 at 0.5, 64.0, 0.5");
        assertContains(server.run("join Bob", "Bob /balance", "Bob inv"), "[Bob] Balance: $1222.21", "[Bob] cursor: nothing");
        assertFalse(server.run("Bob inv").contains("DIAMOND"));
    }

    @Test
    void droppedItemsAreClearedAfterTheWarnings() throws Exception {
        TestServer server = new TestServer(dir, "anti-lag", "item-cleanup:\n  interval-seconds: 3\n  warning-seconds: [2]");
        server.run("join Alice", "join Bob", "give Bob DIAMOND 1", "Alice attack Bob", "quit Bob");
        // With a 3-second interval and a warning at 2 seconds left, the warning comes after 1
        // second, which is 20 ticks, and 40 more ticks reach the 3-second mark where the items are
        // cleared.
        assertContains(server.tick(20), "[broadcast] EconomyX: Clearing dropped items in 2 seconds");
        assertContains(server.tick(40), "[EconomyX] INFO Cleared 1 dropped item(s).");
        assertFalse(server.run("drops").contains("DIAMOND"));
    }
}
