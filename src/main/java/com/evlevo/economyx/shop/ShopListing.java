/*
 * Immutable shop entry: either a material sold in a set amount with buy and sell prices, or a
 * group whose variants list holds further listings shown on their own screen.
 */
package com.evlevo.economyx.shop;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Material;

public record ShopListing(
        String id,
        String categoryId,
        Material material,
        int amount,
        BigDecimal price,
        String displayName,
        List<ShopListing> variants,
        boolean buyOnly,
        BigDecimal sellPrice
) {
    /**
     * Shortcut for a plain listing with an empty variants list.
     */
    public ShopListing(String id, String categoryId, Material material, int amount,
                       BigDecimal price, String displayName, boolean buyOnly, BigDecimal sellPrice) {
        this(id, categoryId, material, amount, price, displayName, List.of(), buyOnly, sellPrice);
    }

    /**
     * A listing counts as a group exactly when it has variants; the menus then show those variants
     * and leave out prices.
     */
    public boolean isGroup() {
        return !variants.isEmpty();
    }

    /**
     * Joins the category and id, for example "ores:diamond", so equal ids in different categories
     * differ.
     */
    public String uniqueId() {
        return categoryId + ":" + id;
    }

    /**
     * A null or blank display name falls back to the material name: DIAMOND_SWORD becomes "Diamond
     * sword".
     */
    public String label() {
        if (displayName != null && !displayName.isBlank()) {
            return displayName;
        }
        return formatMaterial(material);
    }

    private static String formatMaterial(Material material) {
        String raw = material.name().toLowerCase().replace('_', ' ');
        if (raw.isEmpty()) {
            return material.name();
        }
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }
}
