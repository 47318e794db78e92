/*
 * Enforces the rules of the shared trade chest through Bukkit events. Clicks and drags are only
 * examined for a player with an active session whose open top inventory is that session's chest.
 * Such a player may change only their own offer slots, divider and control clicks are cancelled
 * and passed to handleControlClick, and every permitted offer change calls resetReady. Closing the
 * chest or leaving the server cancels the trade through TradeManager.
 */
package com.evlevo.economyx.trade;

import com.evlevo.economyx.wallet.WalletManager;

import java.math.BigDecimal;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

public class TradeListener implements Listener {
    private final JavaPlugin plugin;
    private final TradeManager tradeManager;

    public TradeListener(JavaPlugin plugin, TradeManager tradeManager) {
        this.plugin = plugin;
        this.tradeManager = tradeManager;
    }

    /**
     * ignoreCancelled skips clicks that another handler already cancelled.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        TradeSession session = tradeManager.getSession(player.getUniqueId());
        if (session == null) {
            return;
        }

        Inventory top = event.getView().getTopInventory();
        // A player in a session but viewing some other inventory is left alone.
        if (!top.equals(session.getInventory())) {
            return;
        }

        int rawSlot = event.getRawSlot();
        // Raw slots at or above the top size are in the player's own inventory, where ordinary
        // clicks are allowed. Shift-clicks there are cancelled because they would push the stack
        // into the trade chest, possibly into a slot the player does not own. Double clicks are
        // cancelled because collecting to the cursor would pull matching items out of the chest.
        if (rawSlot >= top.getSize()) {
            if (event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) {
                event.setCancelled(true);
            }
            return;
        }

        // Divider slots also reach handleControlClick, but they match none of its slots, so only
        // the cancellation takes effect for them.
        if (TradeGui.isDividerSlot(rawSlot) || TradeGui.isControlSlot(rawSlot)) {
            event.setCancelled(true);
            handleControlClick(session, player, rawSlot, event.isLeftClick(), event.isShiftClick(), event.isRightClick());
            return;
        }

        // Slots outside both offer areas, such as 27 to 35 or 39, count as not owned and are
        // blocked.
        boolean ownSlot = (TradeGui.isPlayerOneSlot(rawSlot) && session.getPlayerOneId().equals(player.getUniqueId()))
                || (TradeGui.isPlayerTwoSlot(rawSlot) && session.getPlayerTwoId().equals(player.getUniqueId()));
        // A double click in an own slot would also collect from the partner's offer.
        if (!ownSlot || event.getClick() == ClickType.DOUBLE_CLICK) {
            event.setCancelled(true);
            return;
        }

        // An accepted change to an offer calls resetReady, so a confirmation given before the
        // change does not stand for the changed offer.
        session.resetReady();
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        TradeSession session = tradeManager.getSession(player.getUniqueId());
        if (session == null || !event.getView().getTopInventory().equals(session.getInventory())) {
            return;
        }

        // One disallowed top slot cancels the whole drag, while slots in the player's own
        // inventory are skipped. If every dragged slot lies there, resetReady still runs.
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot >= session.getInventory().getSize()) {
                continue;
            }

            boolean ownSlot = (TradeGui.isPlayerOneSlot(rawSlot) && session.getPlayerOneId().equals(player.getUniqueId()))
                    || (TradeGui.isPlayerTwoSlot(rawSlot) && session.getPlayerTwoId().equals(player.getUniqueId()));
            if (!ownSlot) {
                event.setCancelled(true);
                return;
            }
        }

        session.resetReady();
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Closing the trade chest ends the trade for both players. cancelTrade removes the session
        // before closing views, so the close events it causes find no session and return here.
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        TradeSession session = tradeManager.getSession(player.getUniqueId());
        if (session == null || !event.getInventory().equals(session.getInventory())) {
            return;
        }

        tradeManager.cancelTrade(player.getUniqueId(), "Trade cancelled.");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (tradeManager.isInTrade(event.getPlayer())) {
            tradeManager.cancelTrade(event.getPlayer().getUniqueId(), "Trade cancelled because a player left.");
        }
    }

    /**
     * Only the clicking player's own confirm and money slots act. The partner's control slots and
     * the status slots do nothing beyond the caller's cancellation.
     */
    private void handleControlClick(TradeSession session, Player player, int slot, boolean leftClick, boolean shiftClick, boolean rightClick) {
        // Closing the views and handing out items inside a click event is unsafe, so both run on
        // the next tick.
        if (slot == TradeGui.CANCEL_SLOT) {
            Bukkit.getScheduler().runTask(plugin, () -> tradeManager.cancelTrade(player.getUniqueId(), "Trade cancelled."));
            return;
        }

        if (slot == TradeGui.confirmSlotFor(session.getPlayerOneId(), player.getUniqueId())) {
            session.toggleReady(player.getUniqueId());
            // A session that ended before the next tick is not completed.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (tradeManager.getSession(player.getUniqueId()) == session) {
                    tradeManager.tryComplete(session, player);
                }
            });
            return;
        }

        if (slot == TradeGui.moneySlotFor(session.getPlayerOneId(), player.getUniqueId())) {
            BigDecimal delta = moneyDelta(leftClick, shiftClick, rightClick);
            if (delta != null) {
                session.adjustMoney(player.getUniqueId(), delta);
            }
        }
    }

    /**
     * Shift is tested first; otherwise a shift-left click would return 10 instead of 100. For
     * example, shift-right gives -100 and a plain left click gives 10. Any other click, such as a
     * middle click, gives null and leaves the amount unchanged.
     */
    private BigDecimal moneyDelta(boolean leftClick, boolean shiftClick, boolean rightClick) {
        if (leftClick && shiftClick) {
            return WalletManager.parseAmount("100");
        }
        if (rightClick && shiftClick) {
            return WalletManager.parseAmount("-100");
        }
        if (leftClick) {
            return WalletManager.parseAmount("10");
        }
        if (rightClick) {
            return WalletManager.parseAmount("-10");
        }
        return null;
    }
}
