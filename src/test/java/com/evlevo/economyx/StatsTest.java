/*
 * Checks the stats menu, the leaderboards, the sidebar and saved playtime through console lines,
 * each test on its own server in a temporary folder. One test writes the player-stats and wallets
 * files into the plug-in's data folder before the start, so the leaderboards rank known numbers.
 * The other tests build their state by joining players, waiting and restarting.
 */
package com.evlevo.economyx;

import static com.evlevo.economyx.TestServer.assertContains;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatsTest {

    @TempDir
    Path dir;

    @Test
    void statsMenuShowsTheProfile() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "op Alice", "Alice /eco give Alice 1234.5");
        assertContains(server.run("Alice /stats", "Alice view"), "[Alice] * opened \"Player Stats\"",
                "slot 4: PLAYER_HEAD x1 \"Alice\"", "slot 21: GOLD_INGOT x1 \"Balance\" [1234.50]",
                "slot 22: GRASS_BLOCK x1 \"Total Claimed Land\" [0 blocks]");
    }

    @Test
    void leaderboardOpensCategoriesPagesAndGoesBack() throws Exception {
        TestServer server = new TestServer(dir);
        // 29 players fill more than one leaderboard page, which gives the two pages browsed below.
        for (int player = 1; player <= 29; player++) {
            server.run("join P" + player);
        }
        assertContains(server.run("P1 /leaderboard"), "[P1] * opened \"Leaderboards\"");
        assertContains(server.run("P1 click 20"), "[P1] * opened \"Top 50: Balance (1/2)\"");
        // Slot 45 of the first page is a border pane; the page shown stays the first.
        assertContains(server.run("P1 click 45"), "[P1] * opened \"Top 50: Balance (1/2)\"");
        // Slot 53 moves forward a page, 45 moves back and 49 returns to the category menu.
        assertContains(server.run("P1 click 53"), "[P1] * opened \"Top 50: Balance (2/2)\"");
        assertContains(server.run("P1 click 45"), "[P1] * opened \"Top 50: Balance (1/2)\"");
        assertContains(server.run("P1 click 49"), "[P1] * opened \"Leaderboards\"");
    }

    @Test
    void leaderboardsRankInOrderAndLeaveOutIneligiblePlayers() throws Exception {
        UUID ann = UUID.randomUUID();
        UUID ben = UUID.randomUUID();
        UUID cat = UUID.randomUUID();
        Path stats = dir.resolve("plugins/EconomyX/player-stats.yml");
        Files.createDirectories(stats.getParent());
        // Ann's 120 seconds and Cat's 3700 seconds show as 2m and 1h 1m, and Ben has none. Ben
        // joined first at 1000 and Ann at 2000, while Cat's first-join is 0.
        Files.writeString(stats, "players:\n"
                + "  " + ann + ": {first-join: 2000, playtime-seconds: 120, last-known-name: Ann}\n"
                + "  " + ben + ": {first-join: 1000, playtime-seconds: 0, last-known-name: Ben}\n"
                + "  " + cat + ": {first-join: 0, playtime-seconds: 3700, last-known-name: Cat}\n");
        // Only Ben has money, $5, so he tops the balance board.
        Files.writeString(dir.resolve("plugins/EconomyX/wallets.yml"), "wallets:\n  " + ben + ": '5'\n");
        TestServer server = new TestServer(dir);
        server.run("join Viewer", "Viewer /leaderboard");

        String playtime = server.run("Viewer click 21", "Viewer view");
        // A player with no playtime is left off, so two entries fill slots 10 and 11, and slot 12
        // shows the empty third place.
        assertContains(playtime, "[#1 Cat | Playtime: 1h 1m]", "[#2 Ann | Playtime: 2m]", "slot 12: GRAY_STAINED_GLASS_PANE x1 \"#3 Empty\"");
        assertFalse(playtime.contains("Ben"), playtime);

        String joined = server.run("Viewer click 49", "Viewer click 23", "Viewer view");
        // Join dates rank oldest first, so Viewer, who joined just now, comes last, and Cat, whose
        // first-join is 0, is left out.
        assertContains(joined, "[#1 Ben | Join Date: ", "[#2 Ann | Join Date: ", "[#3 Viewer | Join Date: ");
        assertFalse(joined.contains("Cat"), joined);

        // Every known player ranks on balance, zero balances included.
        String balance = server.run("Viewer click 49", "Viewer click 20", "Viewer view");
        // Ben, Ann, Cat and Viewer all rank, so the fourth place at slot 13 shows a head.
        assertContains(balance, "[#1 Ben | Balance: 5.00]", "| Balance: 0.00]", "slot 13: PLAYER_HEAD");
    }

    @Test
    void sidebarAppearsOnJoinAndFollowsTheBalanceAtOnce() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice");
        server.tick(1);
        assertContains(server.run("Alice sidebar"), "[Alice] sidebar \"Your Stats\"", "[Alice]   Playtime: 0m",
                "[Alice]   Balance: $0", "[Alice]   Land: 0 blocks");
        server.run("op Alice", "Alice /eco give Alice 1500");
        // No tick passes between the give and this check, so the sidebar shows the 1500 as $1.5k
        // straight away.
        assertContains(server.run("Alice sidebar"), "[Alice]   Balance: $1.5k");
    }

    @Test
    void playtimeIsKeptAcrossRestarts() throws Exception {
        TestServer server = new TestServer(dir);
        // The stop closes the open session, and the session after the restart adds to what was
        // read back.
        server.run("join Alice", "wait 1");
        server.restart();
        server.run("join Alice", "quit Alice");
        server.stop();
        // The file is read after the stop, once the second, near-empty session has been saved on
        // top of the first session's 1 second.
        assertContains(Files.readString(server.dataFolder().resolve("player-stats.yml")), "playtime-seconds: 1",
                "last-known-name: Alice");
    }
}
