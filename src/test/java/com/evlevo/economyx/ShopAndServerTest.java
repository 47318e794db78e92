/*
 * Checks the shop menus, the loading of shop settings, the ender chest, settings reload and a
 * feature switched off, each on its own server in a temporary folder. Custom settings files go
 * under config, either before the start or, for the reload test, while the server runs. The menus
 * are driven by clicks on raw slots and read back with view.
 */
package com.evlevo.economyx;

import static com.evlevo.economyx.TestServer.assertContains;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shop, the ender chest, the reload command and a feature switched off.
 */
class ShopAndServerTest {

    @TempDir
    Path dir;

    @Test
    void shopBuysSellsAndOpensVariantGroups() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "op Alice", "Alice /eco give Alice 1000");
        assertContains(server.run("Alice /shop"), "[Alice] * opened \"Server Shop\"");
        // Each stone line deals in a stack of 16, so a left click on slot 10 buys 16 stone for
        // $8.00 and a right click sells them back for $1.60.
        assertContains(server.run("Alice click 29", "Alice view"), "opened \"Blocks  |  Page 1/1\"",
                "slot 10: STONE x16 \"Stone\" [Buy: $8.00 each | Sell: $1.60 each", "slot 11: OAK_LOG x16 \"Oak log\" [Buy: $20.00 each | Sell: $6.00 each");
        assertContains(server.run("Alice click 10"), "[Alice] Purchased 16x Stone for $8.00.", "[Alice] * sound ENTITY_EXPERIENCE_ORB_PICKUP");
        assertContains(server.run("Alice click 10 right"), "[Alice] Sold 16x Stone for $1.60.", "[Alice] * sound BLOCK_NOTE_BLOCK_PLING");
        assertContains(server.run("Alice click 12"), "opened \"Wool  |  Page 1/1\"");
        // A shift-click buys 80 red wool in one go, which arrives as stacks of 64 and 16.
        assertContains(server.run("Alice click 11 shift_left"), "[Alice] Purchased 80x Red wool for $120.00.");
        // Each click on slot 49 steps back one level: from the variants to the category, then from
        // the category to the main menu.
        assertContains(server.run("Alice click 49", "Alice click 49"), "opened \"Blocks  |  Page 1/1\"", "opened \"Server Shop\"");
        // 1000 - 8.00 + 1.60 - 120.00 leaves the $873.60 asserted.
        assertContains(server.run("Alice /balance", "Alice inv"), "[Alice] Balance: $873.60", "RED_WOOL x64", "RED_WOOL x16");
    }

    @Test
    void shopLoadingSkipsBadItemsAndPricesSellingByItsRules() throws Exception {
        // The unknown material and the zero price are both rejected, which leaves four items in
        // file order, and one of the wool variants also has an unknown material.
        TestServer server = new TestServer(dir, "shop", """
                buy-sell-ratio: 3
                categories:
                  misc:
                    display-name: Misc
                    items:
                      unknown: {material: NOPE, price: '1'}
                      free: {material: STONE, price: '0'}
                      pearls: {material: ENDER_PEARL, amount: 99, price: '10', buy-only: true}
                      gem: {material: DIAMOND, price: '10', sell-price: 'abc'}
                      cheap: {material: STONE, price: '1'}
                      wools:
                        material: WHITE_WOOL
                        variants:
                          red: {material: RED_WOOL, price: '2', sell-price: '1.5'}
                          bogus: {material: NOPE, price: '2'}
                """);
        server.run("join Alice", "Alice /shop");
        String items = server.run("Alice click 30", "Alice view");
        // Without a valid sell-price, the sell price is the buy price divided by buy-sell-ratio:
        // the diamond at 10 with 'abc' sells for 10/3 = 3.33 and stone at 1 for 0.33. The pearls'
        // amount of 99 shows as 16.
        assertContains(items, "| 4 items  |  Left buy, Right sell]", "slot 10: ENDER_PEARL x16 \"Ender pearl\" [Buy: $10.00 each | Buy only",
                "slot 11: DIAMOND x1 \"Diamond\" [Buy: $10.00 each | Sell: $3.33 each", "slot 12: STONE x1 \"Stone\" [Buy: $1.00 each | Sell: $0.33 each",
                "slot 13: WHITE_WOOL x1 \"White wool\" [Click to browse variants]");
        assertContains(server.run("Alice click 10 right"), "[Alice] This item cannot be sold to the shop.");
        // Alice holds no money, so the $10 diamond cannot be bought, and she owns no stone to
        // sell.
        assertContains(server.run("Alice click 11"), "[Alice] Insufficient balance. You need $10.00.");
        assertContains(server.run("Alice click 12 right"), "[Alice] You don't have enough Stone.");
        String variants = server.run("Alice click 13", "Alice view");
        // The variant with an unknown material is left out, so the next slot keeps its pane.
        assertContains(variants, "slot 10: RED_WOOL x1 \"Red wool\" [Buy: $2.00 each | Sell: $1.50 each",
                "slot 11: WHITE_STAINED_GLASS_PANE");
    }

    @Test
    void enderChestOpensWithItsSoundAndKeepsItsItems() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "give Alice DIAMOND 2");
        assertContains(server.run("Alice /enderchest"), "[Alice] * opened \"Ender Chest\"", "[Alice] * sound BLOCK_ENDER_CHEST_OPEN");
        // Raw slot 54 is the first hotbar slot below the 27-slot ender chest.
        server.run("Alice click 54", "Alice click 0", "Alice close");
        assertContains(server.run("Alice /enderchest", "Alice view"), "[Alice] slot 0: DIAMOND x2");
    }

    @Test
    void reloadIsForOperatorsAndReadsChangedSettings() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "op Alice");
        // The new shop file is written while the server runs, so only a reload brings in the
        // Market title and the empty category list.
        server.write("config/shop.yml", "title: Market\ncategories: {}\n");
        assertContains(server.run("Bob /economyx reload"), "[Bob] You do not have permission to use this command.");
        assertContains(server.run("Alice /economyx reload"), "[Alice] EconomyX settings reloaded.");
        // With no categories, the main menu shows its empty placeholder.
        assertContains(server.run("Alice /shop", "Alice view"), "[Alice] * opened \"Market\"", "\"No Categories\"");
    }

    @Test
    void aFeatureSwitchedOffAnswersThatItIsDisabled() throws Exception {
        TestServer server = new TestServer(dir, "shop", "enabled: false");
        // The shop settings switch the feature off, and the /shop command then answers with the
        // disabled message.
        assertContains(server.run("join Alice", "Alice /shop"), "[Alice] This feature is disabled.");
    }
}
