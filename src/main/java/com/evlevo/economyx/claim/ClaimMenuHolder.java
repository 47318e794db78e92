package com.evlevo.economyx.claim;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Marks an inventory as the claim list and records the zero-based page it shows.
 */
public class ClaimMenuHolder implements InventoryHolder {

    private Inventory inventory;
    private final int page;

    public ClaimMenuHolder(int page) {
        this.page = page;
    }

    public int page() {
        return page;
    }

    /**
     * Must be called right after the inventory is created with this holder. Until then
     * getInventory returns null.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
