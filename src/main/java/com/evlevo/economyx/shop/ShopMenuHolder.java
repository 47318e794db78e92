/*
 * Marks an inventory as a shop menu and records which screen it shows: the category list, or an
 * item page for a category and optionally one group inside it. The click listener reads these
 * values to route each click and to reopen the same screen after a trade.
 */
package com.evlevo.economyx.shop;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShopMenuHolder implements InventoryHolder {

    public enum View {
        CATEGORIES,
        ITEMS
    }

    private Inventory inventory;
    private final View view;
    private final int page;
    @Nullable
    private final String categoryId;
    @Nullable
    private final String groupId;

    public ShopMenuHolder(View view, int page) {
        this(view, page, null, null);
    }

    public ShopMenuHolder(View view, int page, @Nullable String categoryId) {
        this(view, page, categoryId, null);
    }

    public ShopMenuHolder(View view, int page, @Nullable String categoryId, @Nullable String groupId) {
        this.view = view;
        this.page = page;
        this.categoryId = categoryId;
        this.groupId = groupId;
    }

    public View view() {
        return view;
    }

    public int page() {
        return page;
    }

    @Nullable
    public String categoryId() {
        return categoryId;
    }

    @Nullable
    public String groupId() {
        return groupId;
    }

    /**
     * getInventory returns whatever was last stored here.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
