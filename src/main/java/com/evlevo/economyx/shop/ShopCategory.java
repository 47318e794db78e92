/*
 * Immutable record pairing a category's id, display name and icon with its list of listings.
 */
package com.evlevo.economyx.shop;

import java.util.List;

import org.bukkit.Material;

public record ShopCategory(
        String id,
        String displayName,
        Material icon,
        List<ShopListing> items
) {
}
