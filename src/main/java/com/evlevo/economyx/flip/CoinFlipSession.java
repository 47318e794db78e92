/*
 * Holds the state of one two-player coin flip and draws it into a chest inventory that both
 * players view. setChoice, adjustBet and toggleReady do nothing while a flip runs or a result is
 * shown. setChoice and adjustBet also clear both ready flags, and each of these actions then calls
 * refresh to redraw. beginFlip, showCoin and showResult are called from outside during a flip.
 * showCoin and showResult write single slots without calling refresh, and resetForNextRound goes
 * back to picking sides with the same bet. refresh paints filler panes first and then overwrites
 * the control slots.
 */
package com.evlevo.economyx.flip;

import com.evlevo.economyx.wallet.WalletManager;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CoinFlipSession {

    private final UUID playerOneId;
    private final UUID playerTwoId;
    private final Inventory inventory;
    private final WalletManager walletManager;
    private final String currencySymbol;

    /**
     * Stake per player; the pot shown is twice this. After construction only adjustBet changes it,
     * so it carries over between rounds.
     */
    private BigDecimal bet;
    /**
     * Null until the player picks a side, and null again after resetForNextRound.
     */
    private CoinSide playerOneChoice;
    private CoinSide playerTwoChoice;
    private boolean playerOneReady;
    private boolean playerTwoReady;
    /**
     * flipping and showingResult are never both true: beginFlip and showResult each set one and
     * clear the other, and resetForNextRound clears both.
     */
    private boolean flipping;
    private boolean showingResult;

    public CoinFlipSession(Player playerOne, Player playerTwo,
                           WalletManager walletManager, BigDecimal defaultBet, String currencySymbol) {
        this.playerOneId = playerOne.getUniqueId();
        this.playerTwoId = playerTwo.getUniqueId();
        this.walletManager = walletManager;
        this.currencySymbol = currencySymbol;
        this.bet = defaultBet;

        // The inventory has no holder, so FlipListener recognises it by comparing against
        // getInventory. The title fixes the player names as they are at creation.
        this.inventory = Bukkit.createInventory(null, CoinFlipGui.SIZE,
                Component.text("Coin Flip: " + playerOne.getName() + " vs " + playerTwo.getName(),
                        NamedTextColor.GOLD, TextDecoration.BOLD));

        // Fills every slot before either player sees the inventory.
        refresh();
    }

    // ---- Getters ----

    public UUID getPlayerOneId() {
        return playerOneId;
    }

    public UUID getPlayerTwoId() {
        return playerTwoId;
    }

    /**
     * Any id other than player one, including an id not in this session, maps to player one.
     */
    public UUID getOtherPlayerId(UUID playerId) {
        return playerOneId.equals(playerId) ? playerTwoId : playerOneId;
    }

    public boolean involves(UUID playerId) {
        return playerOneId.equals(playerId) || playerTwoId.equals(playerId);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public BigDecimal getBet() {
        return bet;
    }

    /**
     * Any id other than player one reads player two's choice, so callers must pass a participant;
     * isReady works the same way.
     */
    public CoinSide getChoice(UUID playerId) {
        return playerOneId.equals(playerId) ? playerOneChoice : playerTwoChoice;
    }

    public boolean isReady(UUID playerId) {
        return playerOneId.equals(playerId) ? playerOneReady : playerTwoReady;
    }

    public boolean isBothReady() {
        return playerOneReady && playerTwoReady;
    }

    public boolean isFlipping() {
        return flipping;
    }

    public boolean isShowingResult() {
        return showingResult;
    }

    /**
     * Player one is the challenger, the only player FlipListener lets change the bet.
     */
    public boolean isChallenger(UUID playerId) {
        return playerOneId.equals(playerId);
    }

    // ---- Game actions ----

    public void setChoice(UUID playerId, CoinSide choice) {
        // Picks are frozen while flipping or while a result is shown.
        if (flipping || showingResult) return;
        if (playerOneId.equals(playerId)) {
            playerOneChoice = choice;
        } else {
            playerTwoChoice = choice;
        }
        // Changing a pick clears both ready flags, so each player must confirm the new pairing.
        resetReady();
        refresh();
    }

    /**
     * Adds delta and clamps the sum into the range minBet to maxBet. With bet 50, delta -100 and
     * minBet 10, the sum 50 - 100 = -50 is raised to 10. The max check runs last, so if minBet
     * exceeded maxBet the result would be maxBet.
     */
    public void adjustBet(BigDecimal delta, BigDecimal minBet, BigDecimal maxBet) {
        if (flipping || showingResult) return;
        BigDecimal updated = bet.add(delta);
        if (updated.compareTo(minBet) < 0) {
            updated = minBet;
        }
        if (updated.compareTo(maxBet) > 0) {
            updated = maxBet;
        }
        bet = updated;
        // A new stake clears any earlier ready, so a ready given at the old stake does not carry
        // over to the new one.
        resetReady();
        refresh();
    }

    public void toggleReady(UUID playerId) {
        if (flipping || showingResult) return;
        // Readying requires a chosen side. A second click un-readies the player because the flag
        // is toggled, not set.
        if (getChoice(playerId) == null) return;
        if (playerOneId.equals(playerId)) {
            playerOneReady = !playerOneReady;
        } else {
            playerTwoReady = !playerTwoReady;
        }
        refresh();
    }

    public boolean hasOppositeChoices() {
        // Returns false while either side is unpicked; without this check a null would compare
        // unequal to a real side and count as opposite.
        if (playerOneChoice == null || playerTwoChoice == null) return false;
        return playerOneChoice != playerTwoChoice;
    }

    public void beginFlip() {
        // Ready is cleared so the next round starts unready. During refresh the status slots show
        // the flipping placeholder, and the coin slot is left alone because flipping is set.
        flipping = true;
        showingResult = false;
        resetReady();
        refresh();
    }

    public void showCoin(CoinSide side) {
        // Writes only the coin slot and skips refresh, so it can be called repeatedly during a
        // flip without redrawing the rest of the grid.
        inventory.setItem(CoinFlipGui.COIN_SLOT, coinItem(side, false));
    }

    public void showResult(CoinSide result, UUID winnerId) {
        // The flags are set first so that later refresh calls skip the coin and status slots and
        // the result stays visible.
        flipping = false;
        showingResult = true;
        inventory.setItem(CoinFlipGui.COIN_SLOT, coinItem(result, true));
        // Result status replaces the ready buttons
        inventory.setItem(CoinFlipGui.PLAYER_ONE_STATUS_SLOT, statusItem(playerOneId, winnerId));
        inventory.setItem(CoinFlipGui.PLAYER_TWO_STATUS_SLOT, statusItem(playerTwoId, winnerId));
    }

    public void resetForNextRound() {
        // Clears picks, ready flags and both phase flags but keeps bet, so the next round starts
        // at the same stake.
        flipping = false;
        showingResult = false;
        playerOneChoice = null;
        playerTwoChoice = null;
        resetReady();
        refresh();
    }

    // ---- Rendering ----

    public void refresh() {
        // Filler panes go down first; the setItem calls after them overwrite the info, side, coin,
        // bet, status and cancel slots.
        fillBorder();
        fillDivider();

        Player playerOne = Bukkit.getPlayer(playerOneId);
        Player playerTwo = Bukkit.getPlayer(playerTwoId);
        // If getPlayer returns null because a player is offline, the label falls back to Player 1
        // or Player 2.
        String playerOneName = playerOne != null ? playerOne.getName() : "Player 1";
        String playerTwoName = playerTwo != null ? playerTwo.getName() : "Player 2";

        // The pot is bet times two, one stake per player; a bet of 25 passes 50 to formatBalance.
        inventory.setItem(CoinFlipGui.INFO_SLOT, labeledItem(
                Material.GOLD_NUGGET, "Coin Flip Duel", NamedTextColor.GOLD, List.of(
                        Component.text(playerOneName + " vs " + playerTwoName, NamedTextColor.YELLOW),
                        Component.text("Pot: " + currencySymbol
                                + walletManager.formatBalance(bet.multiply(BigDecimal.valueOf(2))),
                                NamedTextColor.GREEN),
                        Component.text("Pick opposite sides, then ready up", NamedTextColor.GRAY)
                )));

        // Player one's side buttons on the left, player two's on the right
        inventory.setItem(CoinFlipGui.PLAYER_ONE_HEADS_SLOT,
                sideItem(CoinSide.HEADS, playerOneChoice == CoinSide.HEADS, playerOneName));
        inventory.setItem(CoinFlipGui.PLAYER_ONE_TAILS_SLOT,
                sideItem(CoinSide.TAILS, playerOneChoice == CoinSide.TAILS, playerOneName));
        inventory.setItem(CoinFlipGui.PLAYER_TWO_HEADS_SLOT,
                sideItem(CoinSide.HEADS, playerTwoChoice == CoinSide.HEADS, playerTwoName));
        inventory.setItem(CoinFlipGui.PLAYER_TWO_TAILS_SLOT,
                sideItem(CoinSide.TAILS, playerTwoChoice == CoinSide.TAILS, playerTwoName));

        // Only the idle phase resets the coin to the placeholder; during a flip or a result, the
        // coin set by showCoin or showResult is kept.
        if (!flipping && !showingResult) {
            inventory.setItem(CoinFlipGui.COIN_SLOT, coinItem(null, false));
        }

        inventory.setItem(CoinFlipGui.BET_SLOT, betItem());

        // While a result is shown, the status slots hold the winner and loser items from
        // showResult, which must not be replaced.
        if (!showingResult) {
            inventory.setItem(CoinFlipGui.PLAYER_ONE_STATUS_SLOT, readyItem(playerOneName, playerOneReady));
            inventory.setItem(CoinFlipGui.PLAYER_TWO_STATUS_SLOT, readyItem(playerTwoName, playerTwoReady));
        }

        inventory.setItem(CoinFlipGui.CANCEL_SLOT, cancelButton());
    }

    private void resetReady() {
        playerOneReady = false;
        playerTwoReady = false;
    }

    private void fillBorder() {
        ItemStack pane = pane();
        for (int slot = 0; slot < CoinFlipGui.SIZE; slot++) {
            // Leaves control, info, coin and divider slots empty here for the later calls to fill.
            if (!CoinFlipGui.isControlSlot(slot)
                    && slot != CoinFlipGui.INFO_SLOT
                    && slot != CoinFlipGui.COIN_SLOT
                    && !CoinFlipGui.isDividerSlot(slot)) {
                inventory.setItem(slot, pane);
            }
        }
    }

    private void fillDivider() {
        ItemStack pane = pane();
        for (int slot : CoinFlipGui.DIVIDER_SLOTS) {
            // The info slot is excluded, so even if DIVIDER_SLOTS contains it, no pane lands
            // there.
            if (slot != CoinFlipGui.INFO_SLOT) {
                inventory.setItem(slot, pane);
            }
        }
    }

    private ItemStack betItem() {
        // Locked in the same phases in which adjustBet does nothing.
        boolean locked = flipping || showingResult;
        ItemStack item = new ItemStack(Material.GOLD_INGOT);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Wager: " + currencySymbol + walletManager.formatBalance(bet),
                NamedTextColor.YELLOW));
        if (locked) {
            meta.lore(List.of(Component.text("Locked during flip", NamedTextColor.GRAY)));
        } else {
            // These steps match FlipListener.betDelta: shift-clicks move the bet by 100 and plain
            // clicks by 10.
            meta.lore(List.of(
                    Component.text("Set by the challenger", NamedTextColor.GRAY),
                    Component.text("Left-click: +10", NamedTextColor.DARK_GRAY),
                    Component.text("Shift-left: +100", NamedTextColor.DARK_GRAY),
                    Component.text("Right-click: -10", NamedTextColor.DARK_GRAY),
                    Component.text("Shift-right: -100", NamedTextColor.DARK_GRAY)
            ));
        }
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack readyItem(String playerName, boolean ready) {
        // During a flip, both status buttons show the same yellow placeholder whatever the ready
        // flags hold.
        if (flipping) {
            return labeledItem(Material.YELLOW_WOOL, playerName, NamedTextColor.YELLOW, List.of(
                    Component.text("Flipping...", NamedTextColor.GRAY)
            ));
        }
        Material material = ready ? Material.LIME_WOOL : Material.GRAY_WOOL;
        NamedTextColor color = ready ? NamedTextColor.GREEN : NamedTextColor.GRAY;
        return labeledItem(material, playerName, color, List.of(
                Component.text(ready ? "Ready!" : "Click to ready up", NamedTextColor.GRAY)
        ));
    }

    private ItemStack statusItem(UUID playerId, UUID winnerId) {
        // Uses equals, so a null winnerId, or one matching neither player, marks the player as
        // lost.
        boolean won = playerId.equals(winnerId);
        if (won) {
            return labeledItem(Material.EMERALD, "Winner!", NamedTextColor.GREEN, List.of(
                    Component.text("Won the pot", NamedTextColor.GRAY)
            ));
        }
        return labeledItem(Material.BARRIER, "Lost", NamedTextColor.RED, List.of(
                Component.text("Better luck next time", NamedTextColor.GRAY)
        ));
    }

    private ItemStack cancelButton() {
        return labeledItem(Material.RED_WOOL, "Cancel", NamedTextColor.RED, List.of(
                Component.text("End this coin flip", NamedTextColor.GRAY)
        ));
    }

    private ItemStack sideItem(CoinSide side, boolean selected, String playerName) {
        // Heads is a sunflower and tails an iron nugget, the same pair coinItem uses for the
        // flipped coin.
        Material material = side == CoinSide.HEADS ? Material.SUNFLOWER : Material.IRON_NUGGET;
        String sideName = side == CoinSide.HEADS ? "Heads" : "Tails";
        NamedTextColor color = selected ? NamedTextColor.GREEN : NamedTextColor.AQUA;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // The chosen side is bold green with Selected lore; an unchosen side stays aqua with a
        // prompt.
        Component nameComponent = selected
                ? Component.text(sideName, color, TextDecoration.BOLD)
                : Component.text(sideName, color);
        meta.displayName(nameComponent);
        meta.lore(List.of(
                Component.text(playerName, NamedTextColor.GRAY),
                selected ? Component.text("Selected", NamedTextColor.GREEN)
                        : Component.text("Click to select", NamedTextColor.DARK_GRAY)
        ));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack coinItem(CoinSide side, boolean result) {
        // A null side gives the idle placeholder that refresh draws between rounds.
        if (side == null) {
            return labeledItem(Material.GOLD_BLOCK, "Coin", NamedTextColor.GOLD, List.of(
                    Component.text("Waiting for both players...", NamedTextColor.GRAY)
            ));
        }
        String name = side == CoinSide.HEADS ? "Heads" : "Tails";
        Material material = side == CoinSide.HEADS ? Material.SUNFLOWER : Material.IRON_NUGGET;
        // The final result is gold with Final result lore; the intermediate frames from showCoin
        // are yellow.
        NamedTextColor color = result ? NamedTextColor.GOLD : NamedTextColor.YELLOW;
        return labeledItem(material, name, color, List.of(
                Component.text(result ? "Final result" : "...", NamedTextColor.GRAY)
        ));
    }

    private ItemStack pane() {
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        // A single-space name makes the filler pane show a blank name on hover.
        meta.displayName(Component.text(" "));
        pane.setItemMeta(meta);
        return pane;
    }

    /**
     * Shared builder for items with a plain coloured name and a given lore list.
     */
    private ItemStack labeledItem(Material material, String name, NamedTextColor color, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, color));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }
}
