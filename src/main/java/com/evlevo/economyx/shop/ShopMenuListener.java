/*
 * Turns clicks in shop menus into navigation and trades. Every click while a shop menu is the top
 * inventory is cancelled, so no item moves; only clicks inside the menu itself are then handled,
 * routed by the holder's view. On item pages a left click buys and a right click sells through
 * ShopManager, shift multiplies the quantity, and the page is reopened afterwards so prices and
 * balances redraw.
 */
package com.evlevo.economyx.shop;

import com.evlevo.economyx.util.EffectSounds;
import com.evlevo.economyx.wallet.WalletManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class ShopMenuListener implements Listener {

    private final ShopManager shopManager;
    private final WalletManager walletManager;
    private final EffectSounds sounds;

    public ShopMenuListener(ShopManager shopManager, WalletManager walletManager, EffectSounds sounds) {
        this.shopManager = shopManager;
        this.walletManager = walletManager;
        this.sounds = sounds;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = top.getHolder();
        // The holder type is how shop menus are told apart from every other inventory on the
        // server.
        if (!(holder instanceof ShopMenuHolder menuHolder)) {
            return;
        }

        // Cancelled before the slot check, so clicks in the player's own inventory are also
        // blocked while the menu is open.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Raw slots at or past the top inventory's size belong to the player's inventory.
        if (event.getRawSlot() >= top.getSize()) {
            return;
        }

        switch (menuHolder.view()) {
            case CATEGORIES -> handleCategoryMenu(player, event.getRawSlot(), event.getCurrentItem());
            case ITEMS -> handleItemsMenu(player, menuHolder, event.getRawSlot(), event.getCurrentItem(), event);
        }
    }

    private void handleCategoryMenu(Player player, int slot, ItemStack clicked) {
        if (slot == ShopGuiFactory.categoryCloseSlot()) {
            player.closeInventory();
            return;
        }

        String categoryId = ShopGuiFactory.readShopCategoryId(clicked);
        if (categoryId == null) {
            return;
        }

        // A newly chosen category always opens at page 0.
        player.openInventory(ShopGuiFactory.createCategoryItemsMenu(shopManager, walletManager, player, categoryId, 0));
    }

    private void handleItemsMenu(Player player, ShopMenuHolder menuHolder, int slot, ItemStack clicked, InventoryClickEvent event) {
        String categoryId = menuHolder.categoryId();
        if (categoryId == null) {
            return;
        }

        String groupId = menuHolder.groupId();
        int page = menuHolder.page();

        // From a group page, Back returns to page 0 of the category; from a category page it
        // returns to the category list.
        if (slot == ShopGuiFactory.itemsBackSlot()) {
            if (groupId != null) {
                player.openInventory(ShopGuiFactory.createCategoryItemsMenu(shopManager, walletManager, player, categoryId, 0));
            } else {
                player.openInventory(ShopGuiFactory.createCategoryMenu(shopManager, walletManager, player));
            }
            return;
        }

        if (slot == ShopGuiFactory.itemsPrevPageSlot()) {
            openItemsMenu(player, categoryId, groupId, page - 1);
            return;
        }

        if (slot == ShopGuiFactory.itemsNextPageSlot()) {
            openItemsMenu(player, categoryId, groupId, page + 1);
            return;
        }

        String itemId = ShopGuiFactory.readShopItemId(clicked);
        if (itemId == null) {
            return;
        }

        ShopListing listing = shopManager.getListing(itemId);
        if (listing == null) {
            return;
        }

        // A group listing opens its variant page with the listing id as the group id instead of
        // trading.
        if (listing.isGroup()) {
            player.openInventory(ShopGuiFactory.createGroupItemsMenu(shopManager, walletManager, player, categoryId, itemId, 0));
            return;
        }

        // Other click kinds, such as middle or double clicks, are ignored so they can't trigger a
        // trade.
        if (!isTradeClick(event.getClick())) {
            return;
        }

        // Left clicks buy and right clicks sell; the buy-only check is made here so the player
        // gets the refusal without a sell attempt.
        boolean buying = event.isLeftClick();
        if (!buying && listing.buyOnly()) {
            player.sendMessage("This item cannot be sold to the shop.");
            return;
        }

        int quantity = tradeQuantity(event);
        String result = buying
                ? shopManager.purchase(player, itemId, quantity)
                : shopManager.sell(player, itemId, quantity);
        player.sendMessage(result);
        // Sounds are chosen from the message prefixes that ShopManager returns on success, so
        // changing those messages also changes which sound plays.
        if (result.startsWith("Purchased ")) {
            sounds.playShopBuy(player);
        } else if (result.startsWith("Sold ")) {
            sounds.playShopSell(player);
        }
        // Reopening rebuilds the page with the updated state on the same page.
        openItemsMenu(player, categoryId, groupId, page);
    }

    private void openItemsMenu(Player player, String categoryId, String groupId, int page) {
        if (groupId != null) {
            player.openInventory(ShopGuiFactory.createGroupItemsMenu(shopManager, walletManager, player, categoryId, groupId, page));
        } else {
            player.openInventory(ShopGuiFactory.createCategoryItemsMenu(shopManager, walletManager, player, categoryId, page));
        }
    }

    private static boolean isTradeClick(ClickType click) {
        return click == ClickType.LEFT || click == ClickType.RIGHT
                || click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT;
    }

    /** Quantity applied to each trade: shift-click trades 10 listings instead of 1. */
    private static int tradeQuantity(InventoryClickEvent event) {
        return event.isShiftClick() ? 10 : 1;
    }
}
