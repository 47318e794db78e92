/*
 * The kind of listing: a stored item stack or a land claim.
 */
package com.evlevo.economyx.auction;

public enum AuctionListingType {
    ITEM,
    LAND
}
