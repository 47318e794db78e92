/*
 * Builds three economy menus (player stats, leaderboard categories and a paged leaderboard list)
 * as 54-slot chests, each owned by an EconomyMenuHolder. Every builder creates the holder, creates
 * the inventory with it, links the two with setInventory, draws a black border, then places items
 * on top. Because the border is drawn first, buttons in the border row replace panes. The public
 * slot getters let the click listener match the same back and page slots the category menu draws
 * into.
 */
package com.evlevo.economyx.ui;

import com.evlevo.economyx.stats.LeaderboardCategory;
import com.evlevo.economyx.stats.LeaderboardEntry;
import com.evlevo.economyx.stats.PlayerProfile;
import com.evlevo.economyx.stats.StatsService;
import com.evlevo.economyx.wallet.WalletManager;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class MenuGuiFactory {
    private static final int SIZE = 54;
    /**
     * Four rows of seven: the inner columns of rows one to four, which are exactly the slots
     * fillBorder leaves free; array order is rank order, left to right then down.
     */
    private static final int[] ENTRY_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };
    /**
     * 28 entries per page, derived from the array so that changing the slot list changes paging
     * too.
     */
    private static final int ENTRIES_PER_PAGE = ENTRY_SLOTS.length;
    /**
     * The back button and page arrows sit in the bottom border row: 45 is its left end, 49 its
     * middle and 53 its right end.
     */
    private static final int BACK_SLOT = 49;
    private static final int PREV_PAGE_SLOT = 45;
    private static final int NEXT_PAGE_SLOT = 53;

    private MenuGuiFactory() {
    }

    public static Inventory createStatsMenu(StatsService statsService, PlayerProfile profile) {
        EconomyMenuHolder holder = new EconomyMenuHolder(EconomyMenuHolder.MenuType.PLAYER_STATS);
        Inventory inventory = Bukkit.createInventory(holder, SIZE, Component.text("Player Stats"));
        holder.setInventory(inventory);

        fillBorder(inventory);

        // Slot 4 is the middle of the top row; the head shows the profile's skin, looked up by its
        // id.
        inventory.setItem(4, playerHead(profile.playerId(), profile.username(), List.of(
                Component.text(profile.username(), NamedTextColor.GOLD, TextDecoration.BOLD))));

        // The four stats fill slots 20 to 23 in the second row, with each value formatted by
        // StatsService or WalletManager.
        inventory.setItem(20, statItem(Material.CLOCK, "Playtime",
                statsService.formatPlaytime(profile.playtimeSeconds()), NamedTextColor.YELLOW));

        inventory.setItem(21, statItem(Material.GOLD_INGOT, "Balance",
                WalletManager.formatBalanceExact(profile.balance()), NamedTextColor.GREEN));

        inventory.setItem(22, statItem(Material.GRASS_BLOCK, "Total Claimed Land",
                statsService.formatClaimedBlocks(profile.claimedLandBlocks()), NamedTextColor.DARK_GREEN));

        inventory.setItem(23, statItem(Material.OAK_DOOR, "Server Join Date",
                statsService.formatJoinDate(profile.firstJoinMillis()), NamedTextColor.LIGHT_PURPLE));

        return inventory;
    }

    public static Inventory createLeaderboardMainMenu() {
        EconomyMenuHolder holder = new EconomyMenuHolder(EconomyMenuHolder.MenuType.LEADERBOARD_MAIN);
        Inventory inventory = Bukkit.createInventory(holder, SIZE, Component.text("Leaderboards"));
        holder.setInventory(inventory);

        fillBorder(inventory);

        inventory.setItem(4, labeledItem(Material.NETHER_STAR, "Server Leaderboards", NamedTextColor.GOLD,
                List.of(Component.text("Top 50 players by category", NamedTextColor.GRAY),
                        Component.text("Click a category below", NamedTextColor.GRAY))));

        // These slot-to-category placements must match the switch in
        // StatsMenuListener.handleMainMenu, which maps a clicked slot back to its category.
        inventory.setItem(20, categoryButton(LeaderboardCategory.BALANCE, Material.GOLD_BLOCK));
        inventory.setItem(21, categoryButton(LeaderboardCategory.PLAYTIME, Material.CLOCK));
        inventory.setItem(22, categoryButton(LeaderboardCategory.CLAIMED_LAND, Material.GRASS_BLOCK));
        inventory.setItem(23, categoryButton(LeaderboardCategory.JOIN_DATE, Material.OAK_DOOR));

        return inventory;
    }

    public static Inventory createLeaderboardCategoryMenu(StatsService statsService, LeaderboardCategory category, int page) {
        // All entries are fetched on each call and sliced here. For example, 50 entries give
        // ceil(50 / 28) = 2 pages, and zero entries still give one page, so the title never reads
        // 1/0.
        List<LeaderboardEntry> allEntries = statsService.getTopEntries(category, StatsService.LEADERBOARD_LIMIT);
        int totalPages = Math.max(1, (int) Math.ceil((double) allEntries.size() / ENTRIES_PER_PAGE));
        // Clamps the requested page into 0..totalPages-1, so a -1 from a previous-page click
        // becomes 0 and a page past the end becomes the last; the holder stores the clamped page.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        EconomyMenuHolder holder = new EconomyMenuHolder(EconomyMenuHolder.MenuType.LEADERBOARD_CATEGORY, category, safePage);

        Inventory inventory = Bukkit.createInventory(holder, SIZE,
                Component.text("Top 50: " + category.title() + " (" + (safePage + 1) + "/" + totalPages + ")"));
        holder.setInventory(inventory);

        fillBorder(inventory);

        inventory.setItem(4, labeledItem(iconFor(category), category.title(), NamedTextColor.GOLD,
                List.of(Component.text(category.description(), NamedTextColor.GRAY),
                        Component.text("Page " + (safePage + 1) + " of " + totalPages, NamedTextColor.GRAY))));

        // Every entry slot is filled. With 50 entries, the second page (safePage 1) starts at
        // index 28 and shows entries 28 to 49, then panes labelled #51 to #56 for indexes 50 to
        // 55.
        int startIndex = safePage * ENTRIES_PER_PAGE;
        for (int index = 0; index < ENTRY_SLOTS.length; index++) {
            int entryIndex = startIndex + index;
            if (entryIndex < allEntries.size()) {
                inventory.setItem(ENTRY_SLOTS[index], entryItem(allEntries.get(entryIndex), category));
            } else {
                inventory.setItem(ENTRY_SLOTS[index], emptyRankItem(entryIndex + 1));
            }
        }

        // The lore shows the 1-based number of the previous page, which equals safePage; on the
        // first page slot 45 keeps its border pane.
        if (safePage > 0) {
            inventory.setItem(PREV_PAGE_SLOT, labeledItem(Material.ARROW, "Previous Page", NamedTextColor.YELLOW,
                    List.of(Component.text("Page " + safePage, NamedTextColor.GRAY))));
        }

        inventory.setItem(BACK_SLOT, labeledItem(Material.BARRIER, "Back", NamedTextColor.RED,
                List.of(Component.text("Return to categories", NamedTextColor.GRAY))));

        // safePage + 2 is the 1-based number of the next page; on the last page slot 53 keeps its
        // border pane.
        if (safePage < totalPages - 1) {
            inventory.setItem(NEXT_PAGE_SLOT, labeledItem(Material.ARROW, "Next Page", NamedTextColor.YELLOW,
                    List.of(Component.text("Page " + (safePage + 2), NamedTextColor.GRAY))));
        }

        return inventory;
    }

    public static int backSlot() {
        return BACK_SLOT;
    }

    public static int prevPageSlot() {
        return PREV_PAGE_SLOT;
    }

    public static int nextPageSlot() {
        return NEXT_PAGE_SLOT;
    }

    /**
     * The lore uses the rank carried by the entry, not its position on the page.
     */
    private static ItemStack entryItem(LeaderboardEntry entry, LeaderboardCategory category) {
        return playerHead(entry.playerId(), entry.username(), List.of(
                Component.text("#" + entry.rank() + " " + entry.username(), NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.text(category.title() + ": " + entry.valueLabel(), NamedTextColor.GRAY)));
    }

    private static ItemStack emptyRankItem(int rank) {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("#" + rank + " Empty", NamedTextColor.DARK_GRAY));
        item.setItemMeta(meta);
        return item;
    }

    private static ItemStack categoryButton(LeaderboardCategory category, Material material) {
        return labeledItem(material, category.title(), NamedTextColor.AQUA,
                List.of(Component.text(category.description(), NamedTextColor.GRAY),
                        Component.text("Click to view top 50", NamedTextColor.YELLOW)));
    }

    private static ItemStack statItem(Material material, String label, String value, NamedTextColor color) {
        return labeledItem(material, label, color, List.of(
                Component.text(value, NamedTextColor.WHITE)));
    }

    private static ItemStack labeledItem(Material material, String title, NamedTextColor titleColor, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(title, titleColor, TextDecoration.BOLD));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The cast holds because a PLAYER_HEAD stack carries SkullMeta; the owner is set through
     * getOfflinePlayer by id so the skin matches the player.
     */
    private static ItemStack playerHead(UUID playerId, String username, List<Component> lore) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(playerId));
        meta.displayName(Component.text(username, NamedTextColor.GOLD, TextDecoration.BOLD));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * A switch expression over the enum with no default, so adding a category without an icon here
     * fails to compile.
     */
    private static Material iconFor(LeaderboardCategory category) {
        return switch (category) {
            case BALANCE -> Material.GOLD_BLOCK;
            case PLAYTIME -> Material.CLOCK;
            case CLAIMED_LAND -> Material.GRASS_BLOCK;
            case JOIN_DATE -> Material.OAK_DOOR;
        };
    }

    /**
     * Covers the top row (0-8), the bottom row (45-53) and the first and last column of each row
     * (slot % 9 of 0 or 8), leaving a 4 by 7 interior.
     */
    private static void fillBorder(Inventory inventory) {
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        meta.displayName(Component.text(" "));
        pane.setItemMeta(meta);

        for (int slot = 0; slot < SIZE; slot++) {
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, pane);
            }
        }
    }
}
