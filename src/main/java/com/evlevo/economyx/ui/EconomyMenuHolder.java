/*
 * Tags each economy GUI with its menu kind, and for leaderboard pages also the category and
 * zero-based page, so a click listener can recognise the menu from its holder and know what to
 * reopen. The inventory is attached after construction because Bukkit.createInventory needs the
 * holder first. setInventory must therefore follow creation before getInventory is used.
 */
package com.evlevo.economyx.ui;

import com.evlevo.economyx.stats.LeaderboardCategory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EconomyMenuHolder implements InventoryHolder {
    public enum MenuType {
        PLAYER_STATS,
        LEADERBOARD_MAIN,
        LEADERBOARD_CATEGORY
    }

    private Inventory inventory;
    private final MenuType menuType;
    private final LeaderboardCategory category;
    private final int page;

    /**
     * Category null and page 0, for menus that have neither.
     */
    public EconomyMenuHolder(MenuType menuType) {
        this(menuType, null, 0);
    }

    public EconomyMenuHolder(MenuType menuType, @Nullable LeaderboardCategory category) {
        this(menuType, category, 0);
    }

    public EconomyMenuHolder(MenuType menuType, @Nullable LeaderboardCategory category, int page) {
        this.menuType = menuType;
        this.category = category;
        this.page = page;
    }

    public MenuType menuType() {
        return menuType;
    }

    @Nullable
    public LeaderboardCategory category() {
        return category;
    }

    public int page() {
        return page;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
