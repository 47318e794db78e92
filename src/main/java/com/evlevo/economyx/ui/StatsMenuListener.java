/*
 * Handles clicks in menus built by MenuGuiFactory, recognising them by an EconomyMenuHolder on the
 * top inventory. It blocks item movement and turns clicks on known slots into opening another
 * menu. The main leaderboard menu leads to page 0 of a category. A category page leads back to the
 * main menu or to the adjacent page, with the page read from the holder and clamped by the
 * factory.
 */
package com.evlevo.economyx.ui;

import com.evlevo.economyx.stats.LeaderboardCategory;
import com.evlevo.economyx.stats.StatsService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class StatsMenuListener implements Listener {
    private final StatsService statsService;

    public StatsMenuListener(StatsService statsService) {
        this.statsService = statsService;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        InventoryHolder topHolder = top.getHolder();
        if (!(topHolder instanceof EconomyMenuHolder holder)) {
            return;
        }

        // Cancelled before the player and slot checks, so items cannot be moved in either half of
        // the view, including shift-clicks from the player's own inventory.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Raw slots at or beyond the top size belong to the player's inventory and trigger
        // nothing.
        if (event.getRawSlot() >= top.getSize()) {
            return;
        }

        switch (holder.menuType()) {
            case LEADERBOARD_MAIN -> handleMainMenu(player, event.getRawSlot());
            case LEADERBOARD_CATEGORY -> handleCategoryMenu(player, holder, event.getRawSlot());
            // PLAYER_STATS has no click actions beyond the cancel above.
            default -> {
            }
        }
    }

    private void handleMainMenu(Player player, int slot) {
        // Mirrors the slots createLeaderboardMainMenu uses for each category button; any other
        // slot does nothing.
        LeaderboardCategory category = switch (slot) {
            case 20 -> LeaderboardCategory.BALANCE;
            case 21 -> LeaderboardCategory.PLAYTIME;
            case 22 -> LeaderboardCategory.CLAIMED_LAND;
            case 23 -> LeaderboardCategory.JOIN_DATE;
            default -> null;
        };

        if (category == null) {
            return;
        }

        player.openInventory(MenuGuiFactory.createLeaderboardCategoryMenu(statsService, category, 0));
    }

    private void handleCategoryMenu(Player player, EconomyMenuHolder holder, int slot) {
        LeaderboardCategory category = holder.category();
        if (category == null) {
            return;
        }

        if (slot == MenuGuiFactory.backSlot()) {
            player.openInventory(MenuGuiFactory.createLeaderboardMainMenu());
            return;
        }

        if (slot == MenuGuiFactory.prevPageSlot()) {
            // On page 0 this asks for page -1, which the factory clamps to 0, so clicking slot 45
            // there reopens the first page. The next-page click is clamped the same way at the
            // last page.
            player.openInventory(MenuGuiFactory.createLeaderboardCategoryMenu(statsService, category, holder.page() - 1));
            return;
        }

        if (slot == MenuGuiFactory.nextPageSlot()) {
            player.openInventory(MenuGuiFactory.createLeaderboardCategoryMenu(statsService, category, holder.page() + 1));
        }
    }
}
