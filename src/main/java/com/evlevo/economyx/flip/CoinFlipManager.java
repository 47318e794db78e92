/*
 * Runs two-player coin flip wagers: challenges, a shared GUI session, a randomized flip animation,
 * and the money transfer to the winner. A challenge is stored under the target's id until the
 * target challenges back, which starts one session registered under both players' ids. When both
 * players are ready with opposite sides, tryStartFlip checks the wager against the configured
 * limits and both balances, and picks the result before any frame is shown. playAnimation then
 * steps through frames using chained scheduler tasks and ends in resolveFlip. Each chained step
 * first checks that the session is still registered, so cancelFlip or shutdown stops the chain.
 */
package com.evlevo.economyx.flip;

import com.evlevo.economyx.config.PluginConfigManager;
import com.evlevo.economyx.util.EffectSounds;
import com.evlevo.economyx.wallet.WalletManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class CoinFlipManager {

    private final JavaPlugin plugin;
    private final PluginConfigManager configs;
    private final WalletManager walletManager;
    private final EffectSounds sounds;
    /**
     * Keyed by the challenged player's id, and the value names the challenger, so each target
     * holds at most one pending request.
     */
    private final Map<UUID, CoinFlipRequest> pendingRequests = new HashMap<>();
    /**
     * Each session is stored twice, once under each participant's id, and cancelFlip removes both
     * entries together.
     */
    private final Map<UUID, CoinFlipSession> activeSessions = new HashMap<>();

    public CoinFlipManager(
            JavaPlugin plugin,
            PluginConfigManager configs,
            WalletManager walletManager,
            EffectSounds sounds
    ) {
        this.plugin = plugin;
        this.configs = configs;
        this.walletManager = walletManager;
        this.sounds = sounds;
    }

    public void requestFlip(Player requester, Player target) {
        if (requester.equals(target)) {
            requester.sendMessage("You cannot flip a coin with yourself.");
            return;
        }
        if (isInFlip(requester) || isInFlip(target)) {
            requester.sendMessage("One of the players is already in a coin flip.");
            return;
        }

        // Mutual challenge: if the target has already challenged this requester, this call
        // accepts, and the original challenger becomes player one.
        CoinFlipRequest incoming = pendingRequests.get(requester.getUniqueId());
        if (incoming != null && incoming.requesterId().equals(target.getUniqueId())) {
            pendingRequests.remove(requester.getUniqueId());
            startFlip(target, requester);
            return;
        }

        // A second challenger is turned away and does not replace the first request.
        if (pendingRequests.containsKey(target.getUniqueId())) {
            requester.sendMessage(target.getName() + " already has a pending coin flip request.");
            return;
        }

        pendingRequests.put(target.getUniqueId(), new CoinFlipRequest(requester.getUniqueId(), System.currentTimeMillis()));
        requester.sendMessage("Coin flip challenge sent to " + target.getName() + ".");
        target.sendMessage(requester.getName() + " wants to coin flip. Use /flip " + requester.getName() + " to accept.");
    }

    public void startFlip(Player playerOne, Player playerTwo) {
        CoinFlipSession session = new CoinFlipSession(
                playerOne,
                playerTwo,
                walletManager,
                getDefaultBet(),
                getCurrencySymbol()
        );

        // Both ids map to the same session object, so a lookup through getSession finds it from
        // either player.
        activeSessions.put(playerOne.getUniqueId(), session);
        activeSessions.put(playerTwo.getUniqueId(), session);

        playerOne.openInventory(session.getInventory());
        playerTwo.openInventory(session.getInventory());

        playerOne.sendMessage("Coin flip started with " + playerTwo.getName() + ".");
        playerTwo.sendMessage("Coin flip started with " + playerOne.getName() + ".");
    }

    public CoinFlipSession getSession(UUID playerId) {
        return activeSessions.get(playerId);
    }

    public boolean isInFlip(Player player) {
        return activeSessions.containsKey(player.getUniqueId());
    }

    public void cancelFlip(UUID playerId, String reason) {
        // Works from either participant's id: it removes the caller's entry first and then the
        // partner's.
        CoinFlipSession session = activeSessions.remove(playerId);
        if (session == null) {
            return;
        }

        activeSessions.remove(session.getOtherPlayerId(playerId));

        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            player.closeInventory();
            // A null reason closes the inventories without sending a message.
            if (reason != null) {
                player.sendMessage(reason);
            }
        }

        Player other = Bukkit.getPlayer(session.getOtherPlayerId(playerId));
        if (other != null) {
            other.closeInventory();
            if (reason != null) {
                other.sendMessage(reason);
            }
        }
    }

    public void tryStartFlip(Player actor, CoinFlipSession session) {
        // Clicks made during the animation or while the result is shown do nothing.
        if (session.isFlipping() || session.isShowingResult()) {
            return;
        }

        if (!session.isBothReady()) {
            return;
        }

        // Each rejection below resets the round through the session before returning.
        if (!session.hasOppositeChoices()) {
            actor.sendMessage("Both players must pick opposite sides.");
            session.resetForNextRound();
            return;
        }

        BigDecimal bet = session.getBet();
        if (!validateBet(actor, bet)) {
            session.resetForNextRound();
            return;
        }

        // Balances are only checked here and nothing is held back, so the later transfer in
        // resolveFlip can still fail.
        if (!walletManager.hasBalance(session.getPlayerOneId(), bet)) {
            notifyBoth(session, "Coin flip failed: " + playerName(session.getPlayerOneId()) + " cannot cover the wager.");
            session.resetForNextRound();
            return;
        }

        if (!walletManager.hasBalance(session.getPlayerTwoId(), bet)) {
            notifyBoth(session, "Coin flip failed: " + playerName(session.getPlayerTwoId()) + " cannot cover the wager.");
            session.resetForNextRound();
            return;
        }

        // The winner is decided here, before any frame plays. Player one wins on a match;
        // otherwise player two does, which relies on the opposite-choice check above.
        CoinSide result = ThreadLocalRandom.current().nextBoolean() ? CoinSide.HEADS : CoinSide.TAILS;
        UUID winnerId = session.getChoice(session.getPlayerOneId()) == result
                ? session.getPlayerOneId()
                : session.getPlayerTwoId();

        session.beginFlip();
        playFlipStartSound(session);

        List<AnimationFrame> frames = buildAnimationFrames(result);
        playAnimation(session, frames, 0, result, winnerId);
    }

    public void shutdown() {
        // Iterates over a copy because cancelFlip removes entries. The partner's key then finds no
        // session, and that call returns without doing anything.
        for (UUID playerId : List.copyOf(activeSessions.keySet())) {
            cancelFlip(playerId, "Coin flip cancelled because the server is shutting down.");
        }
        pendingRequests.clear();
    }

    public BigDecimal getMinBet() {
        // A value that cannot be parsed falls back to "1.00".
        return parseConfigAmount("min-bet", "1.00");
    }

    public BigDecimal getMaxBet() {
        return parseConfigAmount("max-bet", "10000.00");
    }

    /**
     * Each call shows frame index and schedules the next call after that frame's delay; once index
     * passes the end, it resolves the flip instead.
     */
    private void playAnimation(CoinFlipSession session, List<AnimationFrame> frames, int index, CoinSide result, UUID winnerId) {
        // This stops the chain if the session was cancelled while frames were still scheduled, and
        // no transfer happens in that case, even when player one has since started a new session.
        if (activeSessions.get(session.getPlayerOneId()) != session) {
            return;
        }

        if (index >= frames.size()) {
            resolveFlip(session, result, winnerId);

            // 60 ticks is three seconds at the normal 20 ticks per second; the check inside skips
            // the reset if the session was cancelled or replaced meanwhile.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (activeSessions.get(session.getPlayerOneId()) == session) {
                    session.resetForNextRound();
                }
            }, 60L);
            return;
        }

        AnimationFrame frame = frames.get(index);
        session.showCoin(frame.side());

        Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> playAnimation(session, frames, index + 1, result, winnerId),
                frame.delayTicks()
        );
    }

    private List<AnimationFrame> buildAnimationFrames(CoinSide result) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // nextInt(13) gives 0 to 12, so there are 16 to 28 random frames.
        int frameCount = 16 + random.nextInt(13);
        List<AnimationFrame> frames = new ArrayList<>();

        CoinSide current = random.nextBoolean() ? CoinSide.HEADS : CoinSide.TAILS;
        for (int index = 0; index < frameCount; index++) {
            double roll = random.nextDouble();
            // Chances per frame: 45% flip to the other side, 25% pick a random side (which keeps
            // the current side half the time), and 30% keep it.
            if (roll < 0.45) {
                current = current == CoinSide.HEADS ? CoinSide.TAILS : CoinSide.HEADS;
            } else if (roll < 0.70) {
                current = random.nextBoolean() ? CoinSide.HEADS : CoinSide.TAILS;
            }

            // Gives 1 to 6 ticks, or 1 to 4 for the last three frames; with frameCount 20, indexes
            // 17, 18 and 19 use the shorter range.
            long delay = 1 + random.nextInt(index > frameCount - 4 ? 4 : 6);
            frames.add(new AnimationFrame(current, delay));
        }

        // Half the time the losing side is shown for 4 to 6 ticks as a tease. The result is then
        // shown for 5 to 8 ticks, and a final result frame of 8 ticks leads into resolution.
        CoinSide tease = result == CoinSide.HEADS ? CoinSide.TAILS : CoinSide.HEADS;
        if (random.nextBoolean()) {
            frames.add(new AnimationFrame(tease, 4 + random.nextInt(3)));
        }
        frames.add(new AnimationFrame(result, 5 + random.nextInt(4)));
        frames.add(new AnimationFrame(result, 8));
        return frames;
    }

    private void resolveFlip(CoinFlipSession session, CoinSide result, UUID winnerId) {
        BigDecimal bet = session.getBet();
        // The loser is the winner's partner in this session.
        UUID loserId = session.getOtherPlayerId(winnerId);
        String symbol = getCurrencySymbol();

        // The loser may have spent part of the balance during the animation. A failed transfer
        // ends the round with no winner, and the scheduled reset starts the next one.
        if (!walletManager.transfer(loserId, winnerId, bet)) {
            notifyBoth(session, "Coin flip failed: " + playerName(loserId) + " cannot cover the wager.");
            return;
        }

        // For example, HEADS becomes "heads" in the messages.
        String resultLabel = result.name().toLowerCase();
        Player winner = Bukkit.getPlayer(winnerId);
        Player loser = Bukkit.getPlayer(loserId);

        if (winner != null) {
            winner.sendMessage("You won the coin flip! +" + symbol + walletManager.formatBalance(bet) + " (landed " + resultLabel + ").");
            sounds.playFlipWin(winner);
        }
        if (loser != null) {
            loser.sendMessage("You lost the coin flip. -" + symbol + walletManager.formatBalance(bet) + " (landed " + resultLabel + ").");
            sounds.playFlipLose(loser);
        }

        // The result is only displayed after a successful transfer.
        session.showResult(result, winnerId);
        session.refresh();
    }

    private boolean validateBet(Player actor, BigDecimal bet) {
        // Both bounds are inclusive, so a bet exactly equal to the minimum or the maximum passes.
        if (bet.compareTo(getMinBet()) < 0) {
            actor.sendMessage("Minimum wager is " + getCurrencySymbol() + walletManager.formatBalance(getMinBet()) + ".");
            return false;
        }
        if (bet.compareTo(getMaxBet()) > 0) {
            actor.sendMessage("Maximum wager is " + getCurrencySymbol() + walletManager.formatBalance(getMaxBet()) + ".");
            return false;
        }
        return true;
    }

    private void notifyBoth(CoinFlipSession session, String message) {
        Player playerOne = Bukkit.getPlayer(session.getPlayerOneId());
        Player playerTwo = Bukkit.getPlayer(session.getPlayerTwoId());
        if (playerOne != null) {
            playerOne.sendMessage(message);
        }
        if (playerTwo != null) {
            playerTwo.sendMessage(message);
        }
    }

    private String playerName(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        // Offline players are named "A player" in failure messages.
        return player != null ? player.getName() : "A player";
    }

    private void playFlipStartSound(CoinFlipSession session) {
        Player playerOne = Bukkit.getPlayer(session.getPlayerOneId());
        Player playerTwo = Bukkit.getPlayer(session.getPlayerTwoId());
        if (playerOne != null) {
            sounds.playFlipStart(playerOne);
        }
        if (playerTwo != null) {
            sounds.playFlipStart(playerTwo);
        }
    }

    /**
     * Clamps the configured default into the min–max range; for example, a default of 10.00 with a
     * minimum of 20.00 returns 20.00.
     */
    private BigDecimal getDefaultBet() {
        BigDecimal defaultBet = parseConfigAmount("default-bet", "10.00");
        if (defaultBet.compareTo(getMinBet()) < 0) {
            return getMinBet();
        }
        if (defaultBet.compareTo(getMaxBet()) > 0) {
            return getMaxBet();
        }
        return defaultBet;
    }

    private String getCurrencySymbol() {
        return configs.currencySymbol();
    }

    private BigDecimal parseConfigAmount(String path, String fallback) {
        try {
            return WalletManager.parseAmount(configs.flip().getString(path, fallback));
        } catch (NumberFormatException exception) {
            return WalletManager.parseAmount(fallback);
        }
    }
}
