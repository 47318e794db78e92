/*
 * Builds the shop's chest menus: a category home screen, and a paginated item screen for either a
 * category's listings or a group listing's variants. Each menu is a 54-slot inventory owned by a
 * ShopMenuHolder that records the view, page, category and group, so click handling can tell which
 * screen is open and rebuild a neighbouring page. Every menu is first filled with glass panes, and
 * then specific slots are overwritten with the info item, the entries and the navigation buttons.
 * Category and listing icons carry their ids in the persistent data container under keys created
 * by init, which must run first. The read methods and slot accessors let click handling recover
 * those ids and recognise the buttons.
 */
package com.evlevo.economyx.shop;

import com.evlevo.economyx.wallet.WalletManager;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

public final class ShopGuiFactory {

    /**
     * Six rows of nine. The slot tests below treat rows 0 and 5 and columns 0 and 8 as the frame.
     */
    private static final int CHEST_SIZE = 54;
    /**
     * Used only when there are exactly four categories: columns 1, 3, 5 and 7 of the fourth row,
     * leaving a pane between icons.
     */
    private static final int[] CATEGORY_SLOTS_FOUR = {28, 30, 32, 34};
    /**
     * Four adjacent slots, columns 2 to 5 of the fourth row. They hold one to three categories
     * centred, or the first four when there are more than four; categories beyond four get no
     * icon.
     */
    private static final int[] CATEGORY_SLOTS_ROW = {29, 30, 31, 32};
    private static final int CATEGORY_INFO_SLOT = 4;
    private static final int CATEGORY_CLOSE_SLOT = 49;
    /**
     * Shares the fourth row with the category slots and is only filled when no category exists.
     */
    private static final int CATEGORY_EMPTY_SLOT = 31;

    /**
     * Columns 1 to 7 of rows 1 to 4, which is every slot inside the frame, in reading order.
     * Listings fill them left to right, top to bottom.
     */
    private static final int[] ITEM_ENTRY_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };
    /**
     * 28 listings per page.
     */
    private static final int ITEMS_PER_PAGE = ITEM_ENTRY_SLOTS.length;
    private static final int ITEMS_INFO_SLOT = 4;
    private static final int ITEMS_BACK_SLOT = 49;
    /**
     * The bottom-left and bottom-right frame corners. When a page has no neighbour in that
     * direction, the slot gets an ordinary frame pane instead of a button.
     */
    private static final int ITEMS_PREV_PAGE_SLOT = 45;
    private static final int ITEMS_NEXT_PAGE_SLOT = 53;

    /**
     * Null until init runs. While null, ids are neither written onto icons nor read back, so
     * clicked icons cannot be identified.
     */
    private static NamespacedKey shopItemKey;
    private static NamespacedKey shopCategoryKey;

    private ShopGuiFactory() {
    }

    /**
     * Must be called before any menu is built, or the category and item icons carry no ids.
     */
    public static void init(JavaPlugin plugin) {
        shopItemKey = new NamespacedKey(plugin, "shop_item_id");
        shopCategoryKey = new NamespacedKey(plugin, "shop_category_id");
    }

    /**
     * Builds the home screen: frame, balance info at top centre, category icons or an empty
     * notice, and a close button at bottom centre. Each later setItem call overwrites a background
     * pane placed earlier.
     */
    public static Inventory createCategoryMenu(ShopManager shopManager, WalletManager walletManager, Player player) {
        List<ShopCategory> categories = shopManager.getCategories();
        // The categories view has no paging, so its page is 0.
        ShopMenuHolder holder = new ShopMenuHolder(ShopMenuHolder.View.CATEGORIES, 0);
        Inventory inventory = Bukkit.createInventory(
                holder,
                CHEST_SIZE,
                Component.text(shopManager.getTitle(), NamedTextColor.GOLD, TextDecoration.BOLD)
        );
        // The holder is created before the inventory it owns and linked afterwards, because
        // createInventory needs the holder.
        holder.setInventory(inventory);

        fillCategoryBackground(inventory);

        // The balance is read when the menu is built, so it stays a snapshot until the menu is
        // rebuilt.
        inventory.setItem(CATEGORY_INFO_SLOT, labeledItem(
                Material.EMERALD,
                shopManager.getTitle(),
                NamedTextColor.GREEN,
                List.of(
                        Component.text("Balance: " + shopManager.formatPrice(walletManager.getBalance(player.getUniqueId())), NamedTextColor.YELLOW),
                        Component.text("Choose a category", NamedTextColor.GRAY)
                )
        ));

        if (categories.isEmpty()) {
            inventory.setItem(CATEGORY_EMPTY_SLOT, labeledItem(
                    Material.BARRIER,
                    "No Categories",
                    NamedTextColor.RED,
                    List.of(Component.text("No shop categories are configured.", NamedTextColor.GRAY))
            ));
        } else {
            placeCenteredCategories(inventory, categories);
        }

        inventory.setItem(CATEGORY_CLOSE_SLOT, labeledItem(
                Material.BARRIER,
                "Close",
                NamedTextColor.RED,
                List.of(Component.text("Close the shop", NamedTextColor.GRAY))
        ));

        return inventory;
    }

    /**
     * Shows a category's own listings; passing a null group selects the category branch of
     * createItemsMenu.
     */
    public static Inventory createCategoryItemsMenu(ShopManager shopManager, WalletManager walletManager, Player player, String categoryId, int page) {
        return createItemsMenu(shopManager, walletManager, player, categoryId, null, page);
    }

    /**
     * Shows the variants of the listing found by groupId. categoryId is still stored on the holder
     * alongside the group.
     */
    public static Inventory createGroupItemsMenu(ShopManager shopManager, WalletManager walletManager, Player player, String categoryId, String groupId, int page) {
        return createItemsMenu(shopManager, walletManager, player, categoryId, groupId, page);
    }

    /**
     * Resolves the listings, title and info icon, clamps the page, then lays out up to 28 entries
     * plus navigation. An unknown group gives an empty list titled "Items" with a chest icon. An
     * unknown category falls back to the raw id as title and a chest icon, while its listings
     * still come from getCategoryListings.
     */
    private static Inventory createItemsMenu(ShopManager shopManager, WalletManager walletManager, Player player, String categoryId, @Nullable String groupId, int page) {
        ShopCategory category = shopManager.getCategory(categoryId);
        List<ShopListing> listings;
        String menuTitle;
        Material infoIcon;

        if (groupId != null) {
            ShopListing group = shopManager.getListing(groupId);
            listings = group != null ? group.variants() : List.of();
            menuTitle = group != null ? group.label() : "Items";
            infoIcon = group != null ? group.material() : Material.CHEST;
        } else {
            listings = shopManager.getCategoryListings(categoryId);
            menuTitle = category != null ? category.displayName() : categoryId;
            infoIcon = category != null ? category.icon() : Material.CHEST;
        }

        // Ceiling division with a floor of one page, so an empty list still shows page 1/1: 0
        // listings give 1 page, 28 give 1, 29 give 2, and 57 give 3.
        int totalPages = Math.max(1, (int) Math.ceil(listings.size() / (double) ITEMS_PER_PAGE));
        // Clamps out-of-range requests: asking for page 5 (0-based) of 2 pages gives page 1, and a
        // negative page gives 0. The holder, the title and the navigation all use this clamped
        // value.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));

        // Stores the clamped page with the category and group, so a page button can ask for the
        // neighbouring page.
        ShopMenuHolder holder = new ShopMenuHolder(ShopMenuHolder.View.ITEMS, safePage, categoryId, groupId);
        Inventory inventory = Bukkit.createInventory(
                holder,
                CHEST_SIZE,
                Component.text(menuTitle + "  |  Page " + (safePage + 1) + "/" + totalPages, NamedTextColor.GOLD)
        );
        holder.setInventory(inventory);

        fillItemBackground(inventory);

        inventory.setItem(ITEMS_INFO_SLOT, labeledItem(
                infoIcon,
                menuTitle,
                NamedTextColor.GOLD,
                List.of(
                        Component.text("Balance: " + shopManager.formatPrice(walletManager.getBalance(player.getUniqueId())), NamedTextColor.GREEN),
                        Component.text(listings.size() + " items  |  Left buy, Right sell", NamedTextColor.GRAY)
                )
        ));

        if (listings.isEmpty()) {
            // Slot 22 sits in the middle of the entry area.
            inventory.setItem(22, labeledItem(
                    Material.BARRIER,
                    "No Items",
                    NamedTextColor.RED,
                    List.of(Component.text("No items are configured.", NamedTextColor.GRAY))
            ));
        } else {
            // The zero-based page times 28. With 57 listings, page 1 starts at index 28 and fills
            // all 28 slots with indices 28 to 55; page 2 shows only index 56, in slot 10.
            int startIndex = safePage * ITEMS_PER_PAGE;
            int index = 0;
            while (index < ITEM_ENTRY_SLOTS.length) {
                int entryIndex = startIndex + index;
                // Stops early on the last page, leaving the remaining entry slots as shelf panes.
                if (entryIndex >= listings.size()) {
                    break;
                }
                inventory.setItem(ITEM_ENTRY_SLOTS[index], shopItem(listings.get(entryIndex), shopManager));
                ++index;
            }
        }

        // Runs after the background fill, so the navigation buttons replace frame panes in the
        // bottom row.
        addItemNavigation(inventory, safePage, totalPages, groupId != null);

        return inventory;
    }

    /**
     * These slot accessors let other code match clicked slots against the buttons without copying
     * the constants.
     */
    public static int categoryCloseSlot() {
        return CATEGORY_CLOSE_SLOT;
    }

    public static int itemsBackSlot() {
        return ITEMS_BACK_SLOT;
    }

    public static int itemsPrevPageSlot() {
        return ITEMS_PREV_PAGE_SLOT;
    }

    public static int itemsNextPageSlot() {
        return ITEMS_NEXT_PAGE_SLOT;
    }

    /**
     * Returns the listing uniqueId written by shopItem. It returns null for a null item, an item
     * without meta or tag, or when called before init.
     */
    public static String readShopItemId(ItemStack item) {
        if (item == null || shopItemKey == null) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(shopItemKey, PersistentDataType.STRING);
    }

    /**
     * Same lookup as readShopItemId, but for the category id written by categoryItem. Panes and
     * buttons carry neither tag, so both methods return null for them.
     */
    public static String readShopCategoryId(ItemStack item) {
        if (item == null || shopCategoryKey == null) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(shopCategoryKey, PersistentDataType.STRING);
    }

    /**
     * Chooses a layout from the count. In the row layout, n categories start at index (4 - n) / 2:
     * one category lands on slot 30, two on 30 and 31, three on 29 to 31. Exactly four use the
     * spaced layout, and more than four fill slots 29 to 32 with the first four only.
     */
    private static void placeCenteredCategories(Inventory inventory, List<ShopCategory> categories) {
        if (categories.size() == CATEGORY_SLOTS_FOUR.length) {
            int index = 0;
            while (index < categories.size()) {
                inventory.setItem(CATEGORY_SLOTS_FOUR[index], categoryItem(categories.get(index)));
                ++index;
            }
            return;
        }
        if (categories.size() <= CATEGORY_SLOTS_ROW.length) {
            int start = (CATEGORY_SLOTS_ROW.length - categories.size()) / 2;
            int index = 0;
            while (index < categories.size()) {
                inventory.setItem(CATEGORY_SLOTS_ROW[start + index], categoryItem(categories.get(index)));
                ++index;
            }
            return;
        }
        int index = 0;
        while (index < CATEGORY_SLOTS_ROW.length) {
            inventory.setItem(CATEGORY_SLOTS_ROW[index], categoryItem(categories.get(index)));
            ++index;
        }
    }

    /**
     * The count line reports the size of the category's own items list.
     */
    private static ItemStack categoryItem(ShopCategory category) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(" "));
        lore.add(Component.text(category.items().size() + " items available", NamedTextColor.GRAY));
        lore.add(Component.text("Click to open", NamedTextColor.GREEN));

        ItemStack item = new ItemStack(category.icon());
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(category.displayName(), NamedTextColor.GOLD, TextDecoration.BOLD));
        meta.lore(lore);
        tagShopCategory(meta, category.id());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds one entry icon. The stack size is the listing amount capped at the material's maximum
     * stack size: a listing of 64 ender pearls shows a stack of 16.
     */
    private static ItemStack shopItem(ShopListing listing, ShopManager shopManager) {
        ItemStack item = new ItemStack(listing.material(), Math.min(listing.amount(), listing.material().getMaxStackSize()));
        ItemMeta meta = item.getItemMeta();
        List<Component> lore = new ArrayList<>();

        // A group listing only opens a variant screen, so it shows no prices or click hints. A
        // plain listing shows its buy price, its sell price unless buyOnly, and the matching click
        // hints.
        if (listing.isGroup()) {
            lore.add(Component.text("Click to browse variants", NamedTextColor.YELLOW));
            if (listing.buyOnly()) {
                lore.add(Component.text("Buy only", NamedTextColor.GRAY));
            }
        } else {
            lore.add(Component.text("Buy: " + shopManager.formatPrice(listing.price()) + " each", NamedTextColor.GREEN));
            if (!listing.buyOnly()) {
                // The sell price shown comes from ShopManager.sellPrice, not from the record's
                // sellPrice field.
                lore.add(Component.text("Sell: " + shopManager.formatPrice(shopManager.sellPrice(listing)) + " each", NamedTextColor.RED));
            } else {
                lore.add(Component.text("Buy only", NamedTextColor.GRAY));
            }
            lore.add(Component.text(" "));
            lore.add(Component.text("Left click: Buy 1", NamedTextColor.YELLOW));
            lore.add(Component.text("Shift + left: Buy 10", NamedTextColor.GOLD));
            if (!listing.buyOnly()) {
                lore.add(Component.text("Right click: Sell 1", NamedTextColor.YELLOW));
                lore.add(Component.text("Shift + right: Sell 10", NamedTextColor.GOLD));
            }
        }

        meta.displayName(Component.text(listing.label(), NamedTextColor.WHITE, TextDecoration.BOLD));
        meta.lore(lore);
        // Tags the icon with categoryId:id, so the same listing id in two categories stays
        // distinct when read back.
        tagShopItem(meta, listing.uniqueId());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Does nothing before init, leaving the icon untagged.
     */
    private static void tagShopItem(ItemMeta meta, String id) {
        if (shopItemKey != null) {
            meta.getPersistentDataContainer().set(shopItemKey, PersistentDataType.STRING, id);
        }
    }

    private static void tagShopCategory(ItemMeta meta, String id) {
        if (shopCategoryKey != null) {
            meta.getPersistentDataContainer().set(shopCategoryKey, PersistentDataType.STRING, id);
        }
    }

    /**
     * The prev and next lore shows the 1-based page each button leads to: at safePage 1 of 3,
     * Previous reads "Page 1/3" and Next reads "Page 3/3". A missing direction gets a frame pane,
     * so the bottom row stays uniform.
     */
    private static void addItemNavigation(Inventory inventory, int safePage, int totalPages, boolean inGroup) {
        if (safePage > 0) {
            inventory.setItem(ITEMS_PREV_PAGE_SLOT, labeledItem(
                    Material.SPECTRAL_ARROW,
                    "Previous Page",
                    NamedTextColor.YELLOW,
                    List.of(Component.text("Page " + safePage + "/" + totalPages, NamedTextColor.GRAY))
            ));
        } else {
            inventory.setItem(ITEMS_PREV_PAGE_SLOT, itemBorderPane());
        }

        // The back button uses the same slot on group and category screens; only its wording
        // changes.
        inventory.setItem(ITEMS_BACK_SLOT, labeledItem(
                Material.OAK_DOOR,
                inGroup ? "Back to Category" : "Back to Categories",
                NamedTextColor.GOLD,
                List.of(Component.text(inGroup ? "Return to the category items" : "Return to the shop home", NamedTextColor.GRAY))
        ));

        if (safePage < totalPages - 1) {
            inventory.setItem(ITEMS_NEXT_PAGE_SLOT, labeledItem(
                    Material.SPECTRAL_ARROW,
                    "Next Page",
                    NamedTextColor.YELLOW,
                    List.of(Component.text("Page " + (safePage + 2) + "/" + totalPages, NamedTextColor.GRAY))
            ));
        } else {
            inventory.setItem(ITEMS_NEXT_PAGE_SLOT, itemBorderPane());
        }
    }

    /**
     * A yellow frame around a lime interior; the category icons and buttons are placed on top of
     * it afterwards.
     */
    private static void fillCategoryBackground(Inventory inventory) {
        int slot = 0;
        while (slot < CHEST_SIZE) {
            inventory.setItem(slot, isBorderSlot(slot) ? categoryBorderPane() : categoryInnerPane());
            ++slot;
        }
    }

    /**
     * Entry slots get white shelf panes, so empty spaces on the last page still read as slots.
     */
    private static void fillItemBackground(Inventory inventory) {
        int slot = 0;
        while (slot < CHEST_SIZE) {
            if (isBorderSlot(slot)) {
                inventory.setItem(slot, itemBorderPane());
            } else if (isItemEntrySlot(slot)) {
                inventory.setItem(slot, itemShelfPane());
            } else {
                inventory.setItem(slot, itemInnerPane());
            }
            ++slot;
        }
    }

    /**
     * Row 0 (slots 0 to 8), row 5 (slots 45 to 53), column 0 and column 8. For example, 17 % 9 ==
     * 8 makes slot 17 a frame slot, while slot 10 is inside the frame.
     */
    private static boolean isBorderSlot(int slot) {
        return slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8;
    }

    private static ItemStack categoryBorderPane() {
        return pane(Material.YELLOW_STAINED_GLASS_PANE);
    }

    private static ItemStack categoryInnerPane() {
        return pane(Material.LIME_STAINED_GLASS_PANE);
    }

    private static ItemStack itemBorderPane() {
        return pane(Material.BLACK_STAINED_GLASS_PANE);
    }

    private static ItemStack itemInnerPane() {
        return pane(Material.GRAY_STAINED_GLASS_PANE);
    }

    private static ItemStack itemShelfPane() {
        return pane(Material.WHITE_STAINED_GLASS_PANE);
    }

    /**
     * A linear scan over the 28 entry slots, called once for each slot while the background is
     * filled.
     */
    private static boolean isItemEntrySlot(int slot) {
        int position = 0;
        while (position < ITEM_ENTRY_SLOTS.length) {
            if (ITEM_ENTRY_SLOTS[position] == slot) {
                return true;
            }
            ++position;
        }
        return false;
    }

    /**
     * A single-space name replaces the material name when a player hovers over a filler pane.
     */
    private static ItemStack pane(Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(" "));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds an item with a bold title in the given colour and lore supplied by the caller; it is
     * used for the info, notice and navigation items.
     */
    private static ItemStack labeledItem(Material material, String title, NamedTextColor titleColor, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(title, titleColor, TextDecoration.BOLD));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }
}
