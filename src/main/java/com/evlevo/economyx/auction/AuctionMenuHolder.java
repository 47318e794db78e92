/*
 * Holds the state of one open auction menu so a click handler can tell which screen it belongs to
 * and redraw it. It records the view, browse filter and page, and for land selling the chosen
 * claim, a draft price and the page of the claim list to return to. Each public constructor passes
 * defaults to the private one: filter ALL, page 0 and nulls for the parts a view does not use. The
 * Inventory is attached afterwards through setInventory, so getInventory returns only what was
 * last stored there, null until then.
 */
package com.evlevo.economyx.auction;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuctionMenuHolder implements InventoryHolder {

    /**
     * The screens an auction menu can show; the land views rely on claimId and draftPrice being
     * set.
     */
    public enum View {
        MAIN,
        BROWSE,
        MY_LISTINGS,
        SELL_LAND,
        LAND_PRICE
    }

    private Inventory inventory;
    private final View view;
    private final AuctionFilter filter;
    private final int page;
    @Nullable
    private final UUID claimId;
    @Nullable
    private final BigDecimal draftPrice;
    @Nullable
    private final Integer claimListReturnPage;

    public AuctionMenuHolder(View view) {
        this(view, AuctionFilter.ALL, 0, null, null, null);
    }

    public AuctionMenuHolder(View view, AuctionFilter filter, int page) {
        this(view, filter, page, null, null, null);
    }

    /**
     * For land views, with the browse filter and page left at their defaults.
     */
    public AuctionMenuHolder(View view, UUID claimId, BigDecimal draftPrice) {
        this(view, AuctionFilter.ALL, 0, claimId, draftPrice, null);
    }

    public AuctionMenuHolder(View view, UUID claimId, BigDecimal draftPrice, @Nullable Integer claimListReturnPage) {
        this(view, AuctionFilter.ALL, 0, claimId, draftPrice, claimListReturnPage);
    }

    private AuctionMenuHolder(
            View view,
            AuctionFilter filter,
            int page,
            @Nullable UUID claimId,
            @Nullable BigDecimal draftPrice,
            @Nullable Integer claimListReturnPage
    ) {
        this.view = view;
        this.filter = filter;
        this.page = page;
        this.claimId = claimId;
        this.draftPrice = draftPrice;
        this.claimListReturnPage = claimListReturnPage;
    }

    public View view() {
        return view;
    }

    public AuctionFilter filter() {
        return filter;
    }

    public int page() {
        return page;
    }

    @Nullable
    public UUID claimId() {
        return claimId;
    }

    @Nullable
    public BigDecimal draftPrice() {
        return draftPrice;
    }

    @Nullable
    public Integer claimListReturnPage() {
        return claimListReturnPage;
    }

    public void setInventory(Inventory inventory) {
        // Must be called with the created Inventory before anything asks the holder for it.
        this.inventory = inventory;
    }

    @NotNull
    @Override
    public Inventory getInventory() {
        return inventory;
    }

}
