/*
 * Immutable listing for either an item stack or a land claim. The factories set the field the
 * other kind would use to null and stamp the creation time from the system clock.
 */
package com.evlevo.economyx.auction;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public record AuctionListing(UUID id, UUID sellerId, AuctionListingType type, BigDecimal price,
                             long createdAtMillis, long expiresAtMillis, ItemStack itemStack, UUID claimId) {
    public static AuctionListing item(UUID id, UUID sellerId, BigDecimal price, long expiresAtMillis, ItemStack itemStack) {
        return new AuctionListing(id, sellerId, AuctionListingType.ITEM, price, System.currentTimeMillis(), expiresAtMillis, itemStack, null);
    }

    public static AuctionListing land(UUID id, UUID sellerId, BigDecimal price, UUID claimId) {
        // Expiry 0 makes hasExpiry false, so land listings never expire.
        return new AuctionListing(id, sellerId, AuctionListingType.LAND, price, System.currentTimeMillis(), 0L, null, claimId);
    }

    public boolean hasExpiry() {
        return expiresAtMillis > 0L;
    }

    public boolean isExpired() {
        // A listing counts as expired from the exact millisecond it reaches its expiry time, and
        // never when it has no expiry.
        return hasExpiry() && System.currentTimeMillis() >= expiresAtMillis;
    }
}
