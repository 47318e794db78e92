/*
 * Turns clicks in the auction menus into marketplace actions and opens the next menu, and on join
 * asks the auction manager to deliver a player's pending returns. A click is handled only when the
 * top inventory's holder is an AuctionMenuHolder. The holder's view picks the handler. The holder
 * also carries the page, filter, claim, draft price and claim-list return page that a handler
 * needs to build the next screen. Menus change by opening a fresh inventory from
 * AuctionGuiFactory, so per-screen state lives in the open inventory's holder, not in this
 * listener.
 */
package com.evlevo.economyx.auction;

import com.evlevo.economyx.claim.ClaimGuiFactory;
import com.evlevo.economyx.claim.ClaimManager;
import com.evlevo.economyx.util.EffectSounds;
import com.evlevo.economyx.wallet.WalletManager;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class AuctionMenuListener implements Listener {

    private final AuctionManager auctionManager;
    private final ClaimManager claimManager;
    private final EffectSounds sounds;

    public AuctionMenuListener(AuctionManager auctionManager, ClaimManager claimManager, EffectSounds sounds) {
        this.auctionManager = auctionManager;
        this.claimManager = claimManager;
        this.sounds = sounds;
    }

    /**
     * Runs on every join, so returns queued while a player was offline are handed to them on their
     * next login.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        auctionManager.deliverPendingReturns(event.getPlayer());
    }

    /**
     * With ignoreCancelled, clicks that another listener has already cancelled never reach this
     * handler.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = top.getHolder();
        if (!(holder instanceof AuctionMenuHolder menuHolder)) return;
        // The click is cancelled before any other check, so no item in an auction menu can be
        // moved, even by clicks that are ignored further down.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Raw slots at or past the top inventory's size belong to the player's own inventory. In a
        // 54-slot menu, raw slot 54 is the first of these. Such clicks stay cancelled but do
        // nothing.
        if (event.getRawSlot() >= top.getSize()) return;

        int slot = event.getRawSlot();

        switch (menuHolder.view()) {
            case MAIN -> handleMainMenu(player, slot);
            case BROWSE -> handleBrowseMenu(player, menuHolder, slot, event.getCurrentItem());
            case MY_LISTINGS -> handleMyListingsMenu(player, menuHolder, slot, event.getCurrentItem());
            case SELL_LAND -> handleSellLandMenu(player, menuHolder, slot, event.getCurrentItem());
            case LAND_PRICE -> handleLandPriceMenu(player, menuHolder, slot, event.isLeftClick(), event.isShiftClick(),
                    event.isRightClick());
        }
    }

    /**
     * Slots 20 to 24 open browse (all, items, land), my listings and sell land, each at page 0.
     * Every other slot is ignored.
     */
    private void handleMainMenu(Player player, int slot) {
        switch (slot) {
            case 20 -> player.openInventory(AuctionGuiFactory.createBrowseMenu(auctionManager, claimManager,
                    AuctionFilter.ALL, 0));
            case 21 -> player.openInventory(AuctionGuiFactory.createBrowseMenu(auctionManager, claimManager,
                    AuctionFilter.ITEMS, 0));
            case 22 -> player.openInventory(AuctionGuiFactory.createBrowseMenu(auctionManager, claimManager,
                    AuctionFilter.LAND, 0));
            case 23 -> player.openInventory(AuctionGuiFactory.createMyListingsMenu(auctionManager, claimManager, player, 0));
            case 24 -> player.openInventory(AuctionGuiFactory.createSellLandMenu(auctionManager, claimManager, player, 0));
            default -> {
            }
        }
    }

    private void handleBrowseMenu(Player player, AuctionMenuHolder menuHolder, int slot, ItemStack clicked) {
        // Back, previous and next are checked before the clicked item is read, so those slots
        // never count as listings. Paging keeps the current filter and passes page minus or plus
        // one.
        if (slot == AuctionGuiFactory.backSlot()) {
            player.openInventory(AuctionGuiFactory.createMainMenu(auctionManager, player));
            return;
        }
        if (slot == AuctionGuiFactory.prevPageSlot()) {
            player.openInventory(AuctionGuiFactory.createBrowseMenu(auctionManager, claimManager, menuHolder.filter(),
                    menuHolder.page() - 1));
            return;
        }
        if (slot == AuctionGuiFactory.nextPageSlot()) {
            player.openInventory(AuctionGuiFactory.createBrowseMenu(auctionManager, claimManager, menuHolder.filter(),
                    menuHolder.page() + 1));
            return;
        }

        // Any other slot acts only if its item carries a listing id. Items without one, or empty
        // slots, give null and are ignored.
        UUID listingId = AuctionGuiFactory.readListingId(clicked);
        if (listingId == null) return;

        // The returned message is used twice, as the chat text and to pick the sound. The same
        // filter and page are then reopened so the grid is rebuilt from current state.
        String result = auctionManager.buyListing(player, listingId);
        player.sendMessage(result);
        sounds.playGtlActionResult(player, result);
        player.openInventory(AuctionGuiFactory.createBrowseMenu(auctionManager, claimManager, menuHolder.filter(),
                menuHolder.page()));
    }

    /**
     * Same slot layout as browse, but clicking one of the player's own listings cancels it instead
     * of buying it.
     */
    private void handleMyListingsMenu(Player player, AuctionMenuHolder menuHolder, int slot, ItemStack clicked) {
        if (slot == AuctionGuiFactory.backSlot()) {
            player.openInventory(AuctionGuiFactory.createMainMenu(auctionManager, player));
            return;
        }
        if (slot == AuctionGuiFactory.prevPageSlot()) {
            player.openInventory(AuctionGuiFactory.createMyListingsMenu(auctionManager, claimManager, player, menuHolder.page() - 1));
            return;
        }
        if (slot == AuctionGuiFactory.nextPageSlot()) {
            player.openInventory(AuctionGuiFactory.createMyListingsMenu(auctionManager, claimManager, player, menuHolder.page() + 1));
            return;
        }

        UUID listingId = AuctionGuiFactory.readListingId(clicked);
        if (listingId == null) return;

        String result = auctionManager.cancelListing(player, listingId);
        player.sendMessage(result);
        sounds.playGtlActionResult(player, result);
        player.openInventory(AuctionGuiFactory.createMyListingsMenu(auctionManager, claimManager, player, menuHolder.page()));
    }

    private void handleSellLandMenu(Player player, AuctionMenuHolder menuHolder, int slot, ItemStack clicked) {
        if (slot == AuctionGuiFactory.backSlot()) {
            player.openInventory(AuctionGuiFactory.createMainMenu(auctionManager, player));
            return;
        }
        if (slot == AuctionGuiFactory.prevPageSlot()) {
            player.openInventory(AuctionGuiFactory.createSellLandMenu(auctionManager, claimManager, player, menuHolder.page() - 1));
            return;
        }
        if (slot == AuctionGuiFactory.nextPageSlot()) {
            player.openInventory(AuctionGuiFactory.createSellLandMenu(auctionManager, claimManager, player, menuHolder.page() + 1));
            return;
        }

        // Only items that carry a claim id lead on. The price screen starts at the default price
        // and has no claim-list return page, so its back button comes here.
        UUID claimId = AuctionGuiFactory.readClaimId(clicked);
        if (claimId == null) return;

        player.openInventory(AuctionGuiFactory.createLandPriceMenu(auctionManager, claimManager, player, claimId,
                defaultLandPrice()));
    }

    /**
     * The draft price and claim live in the holder. Each adjustment reopens the screen with the
     * new value, because a fresh holder is the only place the price is kept between clicks.
     */
    private void handleLandPriceMenu(Player player, AuctionMenuHolder menuHolder, int slot,
                                     boolean leftClick, boolean shiftClick, boolean rightClick) {
        UUID claimId = menuHolder.claimId();
        // With no draft yet, the price falls back to the default of 10.00.
        BigDecimal price = menuHolder.draftPrice() != null ? menuHolder.draftPrice() : defaultLandPrice();

        if (slot == AuctionGuiFactory.backSlot()) {
            // A non-null return page means the screen was opened from the claim list, so back
            // returns to that page. Otherwise it returns to sell land at page 0.
            if (menuHolder.claimListReturnPage() != null) {
                player.openInventory(ClaimGuiFactory.createListMenu(claimManager, player, menuHolder.claimListReturnPage()));
            } else {
                player.openInventory(AuctionGuiFactory.createSellLandMenu(auctionManager, claimManager, player, 0));
            }
            return;
        }

        // Example: at 10.00, a shift-left click gives 110.00. At 5.00, a shift-right click gives
        // -95.00, which is clamped up to 1.00. A click with no delta leaves the screen open as it
        // is.
        if (slot == 20) {
            BigDecimal delta = priceDelta(leftClick, shiftClick, rightClick);
            if (delta != null) {
                price = clampPrice(price.add(delta));
                player.openInventory(AuctionGuiFactory.createLandPriceMenu(auctionManager, claimManager, player, claimId,
                        price, menuHolder.claimListReturnPage()));
            }
            return;
        }

        // Confirming needs a claim id. After listing, the player goes back to the claim list if
        // they came from there, otherwise to the main menu.
        if (slot == 24 && claimId != null) {
            String result = auctionManager.listLand(player, claimId, price);
            player.sendMessage(result);
            sounds.playGtlActionResult(player, result);
            if (menuHolder.claimListReturnPage() != null) {
                player.openInventory(ClaimGuiFactory.createListMenu(claimManager, player, menuHolder.claimListReturnPage()));
            } else {
                player.openInventory(AuctionGuiFactory.createMainMenu(auctionManager, player));
            }
        }
    }

    /**
     * Shift combinations are checked first because a shift-click also reports as a left or right
     * click. Any other click type returns null.
     */
    private BigDecimal priceDelta(boolean leftClick, boolean shiftClick, boolean rightClick) {
        if (leftClick && shiftClick) return WalletManager.parseAmount("100");
        if (rightClick && shiftClick) return WalletManager.parseAmount("-100");
        if (leftClick) return WalletManager.parseAmount("10");
        if (rightClick) return WalletManager.parseAmount("-10");
        return null;
    }

    private BigDecimal defaultLandPrice() {
        return WalletManager.parseAmount("10.00");
    }

    /**
     * Keeps the draft price within 1.00 to 1,000,000.00, both ends inclusive.
     */
    private BigDecimal clampPrice(BigDecimal price) {
        if (price.compareTo(WalletManager.parseAmount("1.00")) < 0) {
            return WalletManager.parseAmount("1.00");
        }
        if (price.compareTo(WalletManager.parseAmount("1000000.00")) > 0) {
            return WalletManager.parseAmount("1000000.00");
        }
        return price;
    }
}
