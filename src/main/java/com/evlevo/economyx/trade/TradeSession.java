/*
 * Holds the state of one two-player trade: both players' ids, a shared trade inventory, and each
 * side's money offer and ready flag. Every state change (adjustMoney, toggleReady, resetReady)
 * ends in refreshControls. That call rewrites the divider, money, confirm, status and cancel slots
 * from the fields, so the GUI mirrors them. collectItems empties one side's item slots and hands
 * back copies of what was there, with slot positions taken from TradeGui.
 */
package com.evlevo.economyx.trade;

import com.evlevo.economyx.wallet.WalletManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TradeSession {
    private final UUID playerOneId;
    private final UUID playerTwoId;
    private final Inventory inventory;
    /**
     * Offers start at zero and are kept non-negative and at scale 2 by adjustMoney.
     */
    private BigDecimal playerOneMoney = BigDecimal.ZERO;
    private BigDecimal playerTwoMoney = BigDecimal.ZERO;
    /**
     * Ready flags start false, and any money change clears both of them.
     */
    private boolean playerOneReady;
    private boolean playerTwoReady;

    public TradeSession(Player playerOne, Player playerTwo) {
        this.playerOneId = playerOne.getUniqueId();
        this.playerTwoId = playerTwo.getUniqueId();
        // The inventory is created with a null holder, so it is reached only through this
        // session's reference; the title shows both names.
        this.inventory = Bukkit.createInventory(null, TradeGui.SIZE,
                Component.text("Player Trade: " + playerOne.getName() + " | " + playerTwo.getName()));
        // Fills the control slots at once so the GUI opens with its buttons already in place.
        refreshControls();
    }

    public UUID getPlayerOneId() {
        return playerOneId;
    }

    public UUID getPlayerTwoId() {
        return playerTwoId;
    }

    /**
     * Any id that is not player one's, including one outside this trade, yields player one, so
     * call involves first when the id may be a stranger's.
     */
    public UUID getOtherPlayerId(UUID playerId) {
        return playerOneId.equals(playerId) ? playerTwoId : playerOneId;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public boolean involves(UUID playerId) {
        return playerOneId.equals(playerId) || playerTwoId.equals(playerId);
    }

    /**
     * Like isReady, every id other than player one's maps to player two's side.
     */
    public BigDecimal getMoney(UUID playerId) {
        return playerOneId.equals(playerId) ? playerOneMoney : playerTwoMoney;
    }

    public boolean isReady(UUID playerId) {
        return playerOneId.equals(playerId) ? playerOneReady : playerTwoReady;
    }

    public boolean isBothReady() {
        return playerOneReady && playerTwoReady;
    }

    /**
     * Adds delta, floors the result at zero, then rounds half-up to two places. An offer of 5.00
     * with delta -10 becomes 0.00, and 0 with delta 10.555 becomes 10.56. Clearing both ready
     * flags means a side that already confirmed must confirm again after either offer changes.
     */
    public void adjustMoney(UUID playerId, BigDecimal delta) {
        BigDecimal updated = getMoney(playerId).add(delta);
        if (updated.compareTo(BigDecimal.ZERO) < 0) {
            updated = BigDecimal.ZERO;
        }
        if (playerOneId.equals(playerId)) {
            playerOneMoney = updated.setScale(2, RoundingMode.HALF_UP);
        } else {
            playerTwoMoney = updated.setScale(2, RoundingMode.HALF_UP);
        }
        resetReady();
        refreshControls();
    }

    /**
     * Flips only the caller's flag and leaves the other side's flag untouched.
     */
    public void toggleReady(UUID playerId) {
        if (playerOneId.equals(playerId)) {
            playerOneReady = !playerOneReady;
        } else {
            playerTwoReady = !playerTwoReady;
        }
        refreshControls();
    }

    public void resetReady() {
        playerOneReady = false;
        playerTwoReady = false;
        refreshControls();
    }

    /**
     * Copies each non-air item from this player's side and clears its slot, so a second call
     * returns an empty list; null slots are skipped.
     */
    public List<ItemStack> collectItems(UUID playerId) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot : TradeGui.slotsFor(playerOneId, playerId)) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                items.add(item.clone());
                inventory.setItem(slot, null);
            }
        }
        return items;
    }

    /**
     * Rebuilds every control item from the current fields on each call, so it can follow any
     * change and nothing else has to keep these slots in sync.
     */
    public void refreshControls() {
        fillDivider();
        inventory.setItem(TradeGui.PLAYER_ONE_MONEY_SLOT, moneyButton(playerOneMoney));
        inventory.setItem(TradeGui.PLAYER_TWO_MONEY_SLOT, moneyButton(playerTwoMoney));
        inventory.setItem(TradeGui.PLAYER_ONE_CONFIRM_SLOT, confirmButton(playerOneReady));
        inventory.setItem(TradeGui.PLAYER_TWO_CONFIRM_SLOT, confirmButton(playerTwoReady));
        inventory.setItem(TradeGui.PLAYER_ONE_STATUS_SLOT, statusButton(playerOneReady));
        inventory.setItem(TradeGui.PLAYER_TWO_STATUS_SLOT, statusButton(playerTwoReady));
        inventory.setItem(TradeGui.CANCEL_SLOT, cancelButton());
    }

    private void fillDivider() {
        // One blank-named pane is placed in each divider slot; the single-space name hides the
        // default item label.
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        meta.displayName(Component.text(" "));
        pane.setItemMeta(meta);
        for (int slot : TradeGui.DIVIDER_SLOTS) {
            inventory.setItem(slot, pane);
        }
    }

    private ItemStack moneyButton(BigDecimal amount) {
        ItemStack item = new ItemStack(Material.GOLD_INGOT);
        ItemMeta meta = item.getItemMeta();
        // The amount is shown through WalletManager.formatBalanceExact, and the lore lists the
        // four click steps.
        meta.displayName(Component.text("Offer: " + WalletManager.formatBalanceExact(amount), NamedTextColor.GOLD));
        meta.lore(List.of(
                Component.text("Left-click: +10", NamedTextColor.GRAY),
                Component.text("Shift-left: +100", NamedTextColor.GRAY),
                Component.text("Right-click: -10", NamedTextColor.GRAY),
                Component.text("Shift-right: -100", NamedTextColor.GRAY)));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack confirmButton(boolean ready) {
        // Lime wool with a green label when ready, yellow wool with a prompt to click otherwise.
        ItemStack item = new ItemStack(ready ? Material.LIME_WOOL : Material.YELLOW_WOOL);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(ready ? "Ready!" : "Click to confirm",
                ready ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack statusButton(boolean ready) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(ready ? "Waiting for trade..." : "Not ready", NamedTextColor.AQUA));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack cancelButton() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Cancel trade", NamedTextColor.RED));
        item.setItemMeta(meta);
        return item;
    }
}
