/*
 * Handles clicks in the claim list menu, recognised by a ClaimMenuHolder on the top inventory, and
 * turns them into navigation, teleport, auction listing or highlight actions through ClaimManager
 * and the auction price menu. Every click in that view is cancelled so items cannot be moved, then
 * the raw slot selects either a control button or a claim item whose id is read back from the
 * item. The claim is looked up again and its owner rechecked before any claim action runs. When a
 * player quits, any pending list teleport for them is dropped.
 */
package com.evlevo.economyx.claim;

import com.evlevo.economyx.auction.AuctionGuiFactory;
import com.evlevo.economyx.auction.AuctionManager;
import com.evlevo.economyx.wallet.WalletManager;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class ClaimMenuListener implements Listener {
    private final ClaimManager claimManager;
    private final AuctionManager auctionManager;

    public ClaimMenuListener(ClaimManager claimManager, AuctionManager auctionManager) {
        this.claimManager = claimManager;
        this.auctionManager = auctionManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = top.getHolder();
        if (!(holder instanceof ClaimMenuHolder menuHolder)) {
            return;
        }

        // Cancelled before the slot checks so that clicks in the player's own inventory below the
        // menu are blocked too.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Raw slots at or past the top inventory's size belong to the player's own inventory,
        // which has no menu actions.
        if (event.getRawSlot() >= top.getSize()) {
            return;
        }

        int slot = event.getRawSlot();
        if (slot == ClaimGuiFactory.backSlot()) {
            player.closeInventory();
            return;
        }
        if (slot == ClaimGuiFactory.prevPageSlot()) {
            player.openInventory(ClaimGuiFactory.createListMenu(claimManager, player, menuHolder.page() - 1));
            return;
        }
        if (slot == ClaimGuiFactory.nextPageSlot()) {
            player.openInventory(ClaimGuiFactory.createListMenu(claimManager, player, menuHolder.page() + 1));
            return;
        }

        UUID claimId = ClaimGuiFactory.readClaimId(event.getCurrentItem());
        if (claimId == null) {
            return;
        }

        ClaimArea claim = claimManager.getClaimById(claimId);
        // The menu can be stale: the claim may have been removed or may now belong to someone
        // else, so the list is reopened on the same page.
        if (claim == null || !claim.owner().equals(player.getUniqueId())) {
            player.sendMessage("That claim is no longer available.");
            player.openInventory(ClaimGuiFactory.createListMenu(claimManager, player, menuHolder.page()));
            return;
        }

        // Checked before the right and left click branches because a shift click also reports as a
        // left or right click.
        if (event.isShiftClick()) {
            player.closeInventory();
            player.sendMessage(claimManager.requestListTeleport(player, claimId));
            return;
        }
        if (event.isRightClick()) {
            if (claimManager.isClaimListed(claim.id())) {
                player.sendMessage("That claim is already listed on the auction.");
                return;
            }
            player.openInventory(
                    AuctionGuiFactory.createLandPriceMenu(
                            auctionManager,
                            claimManager,
                            player,
                            claimId,
                            defaultLandPrice(),
                            menuHolder.page()
                    )
            );
            return;
        }
        if (event.isLeftClick()) {
            claimManager.highlightClaims(player, List.of(claim));
            player.sendMessage("Highlighted \"" + claim.displayName() + "\".");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        claimManager.clearPendingListTeleport(event.getPlayer().getUniqueId());
    }

    /**
     * Starting price for the land price menu, parsed by WalletManager.parseAmount from the text
     * 10.00.
     */
    private BigDecimal defaultLandPrice() {
        return WalletManager.parseAmount("10.00");
    }
}
