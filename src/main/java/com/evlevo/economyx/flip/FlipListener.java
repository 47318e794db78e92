/*
 * Turns Bukkit inventory and quit events for players in a coin flip into calls on their
 * CoinFlipSession and on CoinFlipManager. Clicks and drags are cancelled whenever the session's
 * inventory is the top one, so no item can be moved. Clicks inside the top grid are dispatched by
 * slot in handleClick. Pressing cancel, closing the inventory outside a flip, or leaving the
 * server ends the flip through cancelFlip.
 */
package com.evlevo.economyx.flip;

import com.evlevo.economyx.wallet.WalletManager;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class FlipListener implements Listener {

    private final CoinFlipManager coinFlipManager;

    public FlipListener(CoinFlipManager coinFlipManager) {
        this.coinFlipManager = coinFlipManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        CoinFlipSession session = coinFlipManager.getSession(player.getUniqueId());
        if (session == null) return;
        // Only the session's own inventory is handled; other inventories the player opens behave
        // normally.
        if (!event.getView().getTopInventory().equals(session.getInventory())) return;

        // Cancelled before the slot check, so clicks in the player's own inventory are blocked
        // too, including shift-clicks that would move items into the grid.
        event.setCancelled(true);

        // Clicks in the player's own inventory are ignored
        if (event.getRawSlot() >= session.getInventory().getSize()) return;

        handleClick(player, session, event.getRawSlot(),
                event.isLeftClick(), event.isShiftClick(), event.isRightClick());
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        CoinFlipSession session = coinFlipManager.getSession(player.getUniqueId());
        if (session == null) return;
        if (!event.getView().getTopInventory().equals(session.getInventory())) return;

        // Drags are blocked whenever the session grid is on top, even drags that touch only the
        // player's own slots.
        event.setCancelled(true);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;

        CoinFlipSession session = coinFlipManager.getSession(player.getUniqueId());
        if (session == null) return;
        if (!event.getInventory().equals(session.getInventory())) return;
        // Closing while flipping leaves the session running; a close in any other phase cancels
        // the flip.
        if (session.isFlipping()) return;

        coinFlipManager.cancelFlip(player.getUniqueId(), "Coin flip cancelled.");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Unlike closing, quitting cancels even in the middle of a flip.
        if (coinFlipManager.isInFlip(event.getPlayer())) {
            coinFlipManager.cancelFlip(event.getPlayer().getUniqueId(),
                    "Coin flip cancelled because a player left.");
        }
    }

    private void handleClick(Player player, CoinFlipSession session, int slot,
                             boolean leftClick, boolean shiftClick, boolean rightClick) {

        UUID playerId = player.getUniqueId();

        // Cancel button
        if (slot == CoinFlipGui.CANCEL_SLOT) {
            coinFlipManager.cancelFlip(playerId, "Coin flip cancelled.");
            return;
        }

        if (session.isFlipping()) return;

        // Any click after a result starts the next round
        if (session.isShowingResult()) {
            session.resetForNextRound();
            return;
        }

        // Side and status slots are looked up through CoinFlipGui for the clicking player, given
        // player one's id.
        if (slot == CoinFlipGui.headsSlotFor(session.getPlayerOneId(), playerId)) {
            if (!trySetChoice(player, session, playerId, CoinSide.HEADS)) return;
            // tryStartFlip is called after every pick and every ready toggle, once the session
            // state has been updated.
            session.setChoice(playerId, CoinSide.HEADS);
            coinFlipManager.tryStartFlip(player, session);
            return;
        }

        if (slot == CoinFlipGui.tailsSlotFor(session.getPlayerOneId(), playerId)) {
            if (!trySetChoice(player, session, playerId, CoinSide.TAILS)) return;
            session.setChoice(playerId, CoinSide.TAILS);
            coinFlipManager.tryStartFlip(player, session);
            return;
        }

        if (slot == CoinFlipGui.statusSlotFor(session.getPlayerOneId(), playerId)) {
            session.toggleReady(playerId);
            coinFlipManager.tryStartFlip(player, session);
            return;
        }

        // Bet slot, adjustable only by the challenger
        if (slot == CoinFlipGui.BET_SLOT && session.isChallenger(playerId)) {
            BigDecimal delta = betDelta(leftClick, shiftClick, rightClick);
            if (delta != null) {
                session.adjustBet(delta, coinFlipManager.getMinBet(), coinFlipManager.getMaxBet());
            }
        }
    }

    private boolean trySetChoice(Player player, CoinFlipSession session, UUID playerId, CoinSide choice) {
        // An opponent with no pick yet gives null, which never equals choice, so the first pick of
        // either side always passes.
        CoinSide otherChoice = session.getChoice(session.getOtherPlayerId(playerId));
        if (otherChoice == choice) {
            player.sendMessage("You must pick the opposite side of your opponent.");
            return false;
        }
        return true;
    }

    private BigDecimal betDelta(boolean leftClick, boolean shiftClick, boolean rightClick) {
        // The shift checks come first; otherwise a shift-left click would match the plain left
        // branch and move the bet by 10 instead of 100. Other click types return null and leave
        // the bet unchanged.
        if (leftClick && shiftClick) return WalletManager.parseAmount("100");
        if (rightClick && shiftClick) return WalletManager.parseAmount("-100");
        if (leftClick) return WalletManager.parseAmount("10");
        if (rightClick) return WalletManager.parseAmount("-10");
        return null;
    }
}
