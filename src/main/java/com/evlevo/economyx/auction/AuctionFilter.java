/*
 * Selects which listings the browse menu shows: all, items only, or land.
 */
package com.evlevo.economyx.auction;

public enum AuctionFilter {
    ALL,
    ITEMS,
    LAND
}
