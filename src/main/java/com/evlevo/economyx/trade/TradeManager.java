/*
 * Runs player-to-player trades from request to completion. A request is stored under its target,
 * and when the target requests back, both players share one TradeSession registered under both
 * ids. A session ends through cancelTrade, which hands each side's offer back, or through
 * tryComplete, which checks both balances, moves money each way and swaps the offered items. Both
 * paths remove the session from the map before closing the players' views.
 */
package com.evlevo.economyx.trade;

import com.evlevo.economyx.util.EffectSounds;
import com.evlevo.economyx.wallet.WalletManager;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class TradeManager {
    private final JavaPlugin plugin;
    private final WalletManager walletManager;
    private final EffectSounds sounds;
    private final Map<UUID, TradeRequest> pendingRequests = new HashMap<>();
    private final Map<UUID, TradeSession> activeSessions = new HashMap<>();

    public TradeManager(JavaPlugin plugin, WalletManager walletManager, EffectSounds sounds) {
        this.plugin = plugin;
        this.walletManager = walletManager;
        this.sounds = sounds;
    }

    public void requestTrade(Player requester, Player target) {
        if (requester.equals(target)) {
            requester.sendMessage("You cannot trade with yourself.");
            return;
        }

        if (isInTrade(requester) || isInTrade(target)) {
            requester.sendMessage("One of the players is already in a trade.");
            return;
        }

        // A request in the opposite direction counts as acceptance. If A asked B earlier, B's
        // request to A finds A as requester under B's id and starts the trade with A as player
        // one.
        TradeRequest incoming = pendingRequests.get(requester.getUniqueId());
        if (incoming != null && incoming.requesterId().equals(target.getUniqueId())) {
            pendingRequests.remove(requester.getUniqueId());
            startTrade(target, requester);
            return;
        }

        // A second requester is refused while the target's request is unanswered and unexpired.
        if (pendingRequests.containsKey(target.getUniqueId())) {
            requester.sendMessage(target.getName() + " already has a pending trade request.");
            return;
        }

        TradeRequest request = new TradeRequest(requester.getUniqueId(), System.currentTimeMillis());
        pendingRequests.put(target.getUniqueId(), request);
        // Unanswered, the request expires after a minute (1200 ticks), also when its requester has
        // left, and no longer blocks the target.
        Bukkit.getScheduler().runTaskLater(plugin, () -> pendingRequests.remove(target.getUniqueId(), request), 1200L);
        requester.sendMessage("Trade request sent to " + target.getName() + ".");
        target.sendMessage(requester.getName() + " wants to trade. Use /trade " + requester.getName() + " to accept.");
    }

    /**
     * Both ids map to one session and both players open the same inventory, so each sees the
     * other's offer as it changes. No checks happen here; requestTrade makes them first.
     */
    public void startTrade(Player playerOne, Player playerTwo) {
        TradeSession session = new TradeSession(playerOne, playerTwo);
        activeSessions.put(playerOne.getUniqueId(), session);
        activeSessions.put(playerTwo.getUniqueId(), session);

        playerOne.openInventory(session.getInventory());
        playerTwo.openInventory(session.getInventory());

        playerOne.sendMessage("Trade started with " + playerTwo.getName() + ".");
        playerTwo.sendMessage("Trade started with " + playerOne.getName() + ".");
        sounds.playTradeStart(playerOne);
        sounds.playTradeStart(playerTwo);
    }

    /**
     * Either participant's id works. Both map entries are removed before any view is closed, so
     * the close events this triggers, and a second call for the same session, return early. A null
     * reason closes the views without a message.
     */
    public void cancelTrade(UUID playerId, String reason) {
        TradeSession session = activeSessions.remove(playerId);
        if (session == null) {
            return;
        }

        UUID otherId = session.getOtherPlayerId(playerId);
        activeSessions.remove(otherId);

        returnItems(session.getPlayerOneId(), session.collectItems(session.getPlayerOneId()));
        returnItems(session.getPlayerTwoId(), session.collectItems(session.getPlayerTwoId()));

        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            player.closeInventory();
            if (reason != null) {
                player.sendMessage(reason);
            }
        }

        Player other = Bukkit.getPlayer(otherId);
        if (other != null) {
            other.closeInventory();
            if (reason != null) {
                other.sendMessage(reason);
            }
        }
    }

    /**
     * Both balance checks run before any item or money moves; a failed check leaves the offers in
     * the chest, calls resetReady and tells only the acting player. For example, offers of 50 from
     * player one and 0 from player two lead to a single transfer of 50 to player two, since zero
     * amounts are skipped.
     */
    public void tryComplete(TradeSession session, Player actor) {
        if (!session.isBothReady()) {
            return;
        }

        UUID playerOneId = session.getPlayerOneId();
        UUID playerTwoId = session.getPlayerTwoId();
        BigDecimal playerOneMoney = session.getMoney(playerOneId);
        BigDecimal playerTwoMoney = session.getMoney(playerTwoId);

        if (!walletManager.hasBalance(playerOneId, playerOneMoney)) {
            session.resetReady();
            actor.sendMessage("Trade failed: player one has insufficient balance.");
            return;
        }

        if (!walletManager.hasBalance(playerTwoId, playerTwoMoney)) {
            session.resetReady();
            actor.sendMessage("Trade failed: player two has insufficient balance.");
            return;
        }

        List<ItemStack> playerOneItems = session.collectItems(playerOneId);
        List<ItemStack> playerTwoItems = session.collectItems(playerTwoId);

        if (playerOneMoney.compareTo(BigDecimal.ZERO) > 0) {
            walletManager.transfer(playerOneId, playerTwoId, playerOneMoney);
        }
        if (playerTwoMoney.compareTo(BigDecimal.ZERO) > 0) {
            walletManager.transfer(playerTwoId, playerOneId, playerTwoMoney);
        }

        Player playerOne = Bukkit.getPlayer(playerOneId);
        Player playerTwo = Bukkit.getPlayer(playerTwoId);

        if (playerOne != null) {
            giveItems(playerOne, playerTwoItems);
        }
        if (playerTwo != null) {
            giveItems(playerTwo, playerOneItems);
        }

        // Removed before closing the views, so the resulting close events do not cancel the trade
        // and hand back items already collected.
        activeSessions.remove(playerOneId);
        activeSessions.remove(playerTwoId);

        if (playerOne != null) {
            playerOne.closeInventory();
            playerOne.sendMessage("Trade completed.");
            sounds.playTradeComplete(playerOne);
        }
        if (playerTwo != null) {
            playerTwo.closeInventory();
            playerTwo.sendMessage("Trade completed.");
            sounds.playTradeComplete(playerTwo);
        }
    }

    public TradeSession getSession(UUID playerId) {
        return activeSessions.get(playerId);
    }

    public boolean isInTrade(Player player) {
        return activeSessions.containsKey(player.getUniqueId());
    }

    /**
     * The keys are copied because cancelTrade removes entries during the loop. Each session
     * appears under two keys, and the second call for it returns early.
     */
    public void shutdown() {
        for (UUID playerId : List.copyOf(activeSessions.keySet())) {
            cancelTrade(playerId, "Trade cancelled because the server is shutting down.");
        }
        pendingRequests.clear();
    }

    private void returnItems(UUID playerId, List<ItemStack> items) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return;
        }

        giveItems(player, items);
    }

    /**
     * addItem returns the stacks that did not fit, and those are dropped at the player's location.
     */
    private void giveItems(Player player, List<ItemStack> items) {
        for (ItemStack item : items) {
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            for (ItemStack drop : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), drop);
            }
        }
    }
}
