/*
 * Builds the 54-slot chest menus for the trade listing: the main menu, paged browse and
 * own-listing views, a claim picker, and a land price screen. Each menu is tied to an
 * AuctionMenuHolder that records the view, filter, page, claim and draft price, and each menu gets
 * a glass-pane border. Listing and claim icons carry their UUID in a persistent data tag.
 * readListingId and readClaimId read that tag back, and the slot accessors expose the same layout
 * constants used to place items. init must run first, or the icons are not tagged.
 */
package com.evlevo.economyx.auction;

import com.evlevo.economyx.claim.ClaimArea;
import com.evlevo.economyx.claim.ClaimManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

public final class AuctionGuiFactory {

    private static final int SIZE = 54;
    /**
     * The 28 interior slots, columns 1–7 of rows 1–4, lie inside the border that fillBorder draws.
     * Entries fill them in order, left to right and top to bottom.
     */
    private static final int[] ENTRY_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };
    private static final int ENTRIES_PER_PAGE = ENTRY_SLOTS.length;
    /**
     * The back, previous and next buttons sit in the bottom border row (middle, first and last
     * columns) and overwrite the panes there.
     */
    private static final int BACK_SLOT = 49;
    private static final int PREV_PAGE_SLOT = 45;
    private static final int NEXT_PAGE_SLOT = 53;

    /**
     * Null until init runs; while null, tagListing writes nothing and both read methods return
     * null.
     */
    private static NamespacedKey listingKey;

    private AuctionGuiFactory() {
    }

    public static void init(JavaPlugin plugin) {
        listingKey = new NamespacedKey(plugin, "listing_id");
    }

    /**
     * Slot 4 holds the header in the top border. Slots 20–24 hold the five buttons in the middle
     * row. The listing count and the limit are read once, when the menu is built.
     */
    public static Inventory createMainMenu(AuctionManager auctionManager, Player player) {
        AuctionMenuHolder holder = new AuctionMenuHolder(AuctionMenuHolder.View.MAIN);
        Inventory inventory = Bukkit.createInventory(holder, SIZE, Component.text("Global Trade Listing"));
        holder.setInventory(inventory);

        fillBorder(inventory);

        int active = auctionManager.countListings(player.getUniqueId());
        int max = auctionManager.getMaxListings(player);

        inventory.setItem(4, labeledItem(Material.EMERALD, "Global Trade Listing", NamedTextColor.GOLD, List.of(
                Component.text("Browse, buy, and sell items or land", NamedTextColor.GRAY),
                Component.text("Your listings: " + active + "/" + max, NamedTextColor.YELLOW),
                Component.text("Add items: /gtl add <price> <time>", NamedTextColor.AQUA),
                Component.text("Time examples: 1h, 1d, 2w (max 28d)", NamedTextColor.GRAY)
        )));

        inventory.setItem(20, labeledItem(Material.CHEST, "Browse All", NamedTextColor.AQUA, List.of(
                Component.text("View every active listing", NamedTextColor.GRAY)
        )));
        inventory.setItem(21, labeledItem(Material.DIAMOND, "Browse Items", NamedTextColor.YELLOW, List.of(
                Component.text("View item listings only", NamedTextColor.GRAY)
        )));
        inventory.setItem(22, labeledItem(Material.GRASS_BLOCK, "Browse Land", NamedTextColor.GREEN, List.of(
                Component.text("View land listings only", NamedTextColor.GRAY)
        )));
        inventory.setItem(23, labeledItem(Material.BOOK, "My Listings", NamedTextColor.LIGHT_PURPLE, List.of(
                Component.text(active + "/" + max + " active listings", NamedTextColor.GRAY),
                Component.text("Click to manage your listings", NamedTextColor.YELLOW)
        )));
        inventory.setItem(24, labeledItem(Material.OAK_SIGN, "Sell Land", NamedTextColor.DARK_GREEN, List.of(
                Component.text("List one of your land claims", NamedTextColor.GRAY)
        )));

        return inventory;
    }

    public static Inventory createBrowseMenu(AuctionManager auctionManager, ClaimManager claimManager,
                                             AuctionFilter filter, int page) {
        List<AuctionListing> allListings = auctionManager.getFilteredListings(filter);
        // The page count rounds up and is never below 1. For example, 29 listings over 28 slots
        // give 2 pages, and 0 listings still give 1 empty page.
        int totalPages = Math.max(1, (int) Math.ceil((double) allListings.size() / ENTRIES_PER_PAGE));
        // Clamps the requested page into the valid range, so page 5 of 2 shows page index 1 and a
        // negative page shows 0. The holder stores this clamped value, not the request.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        AuctionMenuHolder holder = new AuctionMenuHolder(AuctionMenuHolder.View.BROWSE, filter, safePage);

        // The switch covers all three filter constants, so it needs no default branch.
        String title = switch (filter) {
            case ALL -> "Browse All";
            case ITEMS -> "Browse Items";
            case LAND -> "Browse Land";
        };

        Inventory inventory = Bukkit.createInventory(holder, SIZE, Component.text(title + " (" + (safePage + 1) + "/" + totalPages + ")"));
        holder.setInventory(inventory);
        fillBorder(inventory);

        inventory.setItem(4, labeledItem(Material.NETHER_STAR, title, NamedTextColor.GOLD, List.of(
                Component.text(allListings.size() + " active listings", NamedTextColor.GRAY),
                Component.text("Click a listing to purchase", NamedTextColor.YELLOW)
        )));

        // Page index 1 starts at listing 28. With 29 listings, that page fills only slot 10 before
        // the loop breaks.
        int startIndex = safePage * ENTRIES_PER_PAGE;
        for (int index = 0; index < ENTRY_SLOTS.length; index++) {
            int entryIndex = startIndex + index;
            if (entryIndex >= allListings.size()) {
                break;
            }
            // buyMode true makes the icon's last lore line invite a purchase.
            inventory.setItem(ENTRY_SLOTS[index], listingItem(auctionManager, claimManager, allListings.get(entryIndex), true));
        }

        addNavigation(inventory, safePage, totalPages, "Return to menu");
        return inventory;
    }

    public static Inventory createMyListingsMenu(AuctionManager auctionManager, ClaimManager claimManager,
                                                 Player player, int page) {
        // Only the player's own listings are shown, and the icons use the remove wording. The
        // holder's filter is set to ALL because this view does not use a filter.
        List<AuctionListing> myListings = auctionManager.getListingsForSeller(player.getUniqueId());
        int totalPages = Math.max(1, (int) Math.ceil((double) myListings.size() / ENTRIES_PER_PAGE));
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        AuctionMenuHolder holder = new AuctionMenuHolder(AuctionMenuHolder.View.MY_LISTINGS, AuctionFilter.ALL, safePage);

        Inventory inventory = Bukkit.createInventory(holder, SIZE, Component.text("My Listings (" + (safePage + 1) + "/" + totalPages + ")"));
        holder.setInventory(inventory);
        fillBorder(inventory);

        inventory.setItem(4, labeledItem(Material.WRITABLE_BOOK, "My Listings", NamedTextColor.GOLD, List.of(
                Component.text(myListings.size() + "/" + auctionManager.getMaxListings(player) + " active", NamedTextColor.GRAY),
                Component.text("Click a listing to remove it", NamedTextColor.RED)
        )));

        int startIndex = safePage * ENTRIES_PER_PAGE;
        for (int index = 0; index < ENTRY_SLOTS.length; index++) {
            int entryIndex = startIndex + index;
            if (entryIndex >= myListings.size()) {
                break;
            }
            inventory.setItem(ENTRY_SLOTS[index], listingItem(auctionManager, claimManager, myListings.get(entryIndex), false));
        }

        addNavigation(inventory, safePage, totalPages, "Return to menu");
        return inventory;
    }

    public static Inventory createSellLandMenu(AuctionManager auctionManager, ClaimManager claimManager,
                                               Player player, int page) {
        // Claims that already have a listing are dropped, so each claim can be chosen at most
        // once.
        List<ClaimArea> claims = new ArrayList<>();
        for (ClaimArea claim : claimManager.getClaims(player.getUniqueId())) {
            if (!auctionManager.isClaimListed(claim.id())) {
                claims.add(claim);
            }
        }

        int totalPages = Math.max(1, (int) Math.ceil((double) claims.size() / ENTRIES_PER_PAGE));
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        AuctionMenuHolder holder = new AuctionMenuHolder(AuctionMenuHolder.View.SELL_LAND, AuctionFilter.ALL, safePage);

        Inventory inventory = Bukkit.createInventory(holder, SIZE, Component.text("Sell Land (" + (safePage + 1) + "/" + totalPages + ")"));
        holder.setInventory(inventory);
        fillBorder(inventory);

        inventory.setItem(4, labeledItem(Material.GRASS_BLOCK, "Sell Land", NamedTextColor.GREEN, List.of(
                Component.text("Choose a claim to list", NamedTextColor.GRAY),
                Component.text(claims.size() + " available claims", NamedTextColor.YELLOW)
        )));

        int startIndex = safePage * ENTRIES_PER_PAGE;
        for (int index = 0; index < ENTRY_SLOTS.length; index++) {
            int entryIndex = startIndex + index;
            if (entryIndex >= claims.size()) {
                break;
            }
            // Claim icons are tagged with the claim's UUID, not a listing UUID.
            inventory.setItem(ENTRY_SLOTS[index], claimItem(claims.get(entryIndex)));
        }

        addNavigation(inventory, safePage, totalPages, "Return to menu");
        return inventory;
    }

    public static Inventory createLandPriceMenu(AuctionManager auctionManager, ClaimManager claimManager,
                                                Player player, UUID claimId, BigDecimal draftPrice) {
        // Delegates with a null return page, which selects the holder constructor without a page
        // and the "Return to claim selection" back text.
        return createLandPriceMenu(auctionManager, claimManager, player, claimId, draftPrice, null);
    }

    public static Inventory createLandPriceMenu(AuctionManager auctionManager, ClaimManager claimManager,
                                                Player player, UUID claimId, BigDecimal draftPrice,
                                                @Nullable Integer claimListReturnPage) {
        AuctionMenuHolder holder = claimListReturnPage == null
                ? new AuctionMenuHolder(AuctionMenuHolder.View.LAND_PRICE, claimId, draftPrice)
                : new AuctionMenuHolder(AuctionMenuHolder.View.LAND_PRICE, claimId, draftPrice, claimListReturnPage);
        // The claim may be missing. The header then shows "Unknown claim" and 0 blocks instead of
        // failing.
        ClaimArea claim = claimManager.getClaimById(claimId);
        Inventory inventory = Bukkit.createInventory(holder, SIZE, Component.text("Set Land Price"));
        holder.setInventory(inventory);
        fillBorder(inventory);

        String bounds = claim != null ? claim.formatLabel() : "Unknown claim";
        long volume = claim != null ? claim.volume() : 0L;
        inventory.setItem(4, labeledItem(Material.MAP, "Land Listing", NamedTextColor.GOLD, List.of(
                Component.text(bounds, NamedTextColor.GRAY),
                Component.text(volume + " blocks", NamedTextColor.DARK_GREEN)
        )));

        // Only the current draft price is shown here. The lore lists the click amounts, but
        // changing the price is not done by this method.
        inventory.setItem(20, labeledItem(Material.GOLD_INGOT, "Price: " + auctionManager.formatPrice(draftPrice), NamedTextColor.YELLOW, List.of(
                Component.text("Left-click: +10", NamedTextColor.GRAY),
                Component.text("Shift-left: +100", NamedTextColor.GRAY),
                Component.text("Right-click: -10", NamedTextColor.GRAY),
                Component.text("Shift-right: -100", NamedTextColor.GRAY)
        )));

        inventory.setItem(24, labeledItem(Material.LIME_WOOL, "List Land", NamedTextColor.GREEN, List.of(
                Component.text("Publish this claim for sale", NamedTextColor.GRAY)
        )));

        inventory.setItem(BACK_SLOT, labeledItem(Material.BARRIER, "Back", NamedTextColor.RED, List.of(
                Component.text(claimListReturnPage != null ? "Return to claim list" : "Return to claim selection",
                        NamedTextColor.GRAY)
        )));
        return inventory;
    }

    /**
     * These accessors return the same constants this class uses for placement; entrySlots returns
     * the array itself rather than a copy.
     */
    public static int backSlot() {
        return BACK_SLOT;
    }

    public static int prevPageSlot() {
        return PREV_PAGE_SLOT;
    }

    public static int nextPageSlot() {
        return NEXT_PAGE_SLOT;
    }

    public static int[] entrySlots() {
        return ENTRY_SLOTS;
    }

    /**
     * Returns null for a null item, before init, when there is no meta or tag, or when the tag is
     * not a valid UUID. Otherwise it returns whatever UUID was tagged, which for claim icons is
     * the claim id.
     */
    public static UUID readListingId(ItemStack item) {
        if (item == null || listingKey == null) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        String raw = meta.getPersistentDataContainer().get(listingKey, PersistentDataType.STRING);
        if (raw == null) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Reads the same tag as readListingId with identical logic, so which kind of id it holds
     * depends only on which menu the icon came from.
     */
    public static UUID readClaimId(ItemStack item) {
        if (item == null || listingKey == null) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        String raw = meta.getPersistentDataContainer().get(listingKey, PersistentDataType.STRING);
        if (raw == null) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static ItemStack listingItem(AuctionManager auctionManager, ClaimManager claimManager,
                                         AuctionListing listing, boolean buyMode) {
        OfflinePlayer seller = Bukkit.getOfflinePlayer(listing.sellerId());
        // Falls back to the UUID text when the server has no stored name for the seller.
        String sellerName = seller.getName() != null ? seller.getName() : listing.sellerId().toString();

        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Seller: " + sellerName, NamedTextColor.GRAY));
        lore.add(Component.text("Price: " + auctionManager.formatPrice(listing.price()), NamedTextColor.GREEN));
        // Land listings are created with expiry 0, so this line appears only for item listings
        // that were given an expiry time.
        if (listing.hasExpiry()) {
            lore.add(Component.text("Expires: " + auctionManager.formatListingExpiry(listing), NamedTextColor.YELLOW));
        }
        lore.add(Component.text("ID: " + auctionManager.shortId(listing.id()), NamedTextColor.DARK_GRAY));

        // An item listing with no stored stack falls through to the grass-block land icon below.
        if (listing.type() == AuctionListingType.ITEM && listing.itemStack() != null) {
            // Works on a copy so the appended lore and tag never reach the stored listing stack.
            // The item's own lore is kept, and the listing details follow it.
            ItemStack item = listing.itemStack().clone();
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                List<Component> existing = meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
                existing.addAll(lore);
                existing.add(Component.text(buyMode ? "Click to purchase" : "Click to remove listing",
                        buyMode ? NamedTextColor.YELLOW : NamedTextColor.RED));
                meta.lore(existing);
                tagListing(meta, listing.id());
                item.setItemMeta(meta);
            }
            return item;
        }

        // When the listing has no claim id or the claim is gone, the icon omits the bounds and
        // volume lines.
        ClaimArea claim = listing.claimId() != null ? claimManager.getClaimById(listing.claimId()) : null;
        ItemStack item = new ItemStack(Material.GRASS_BLOCK);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Land Claim", NamedTextColor.GREEN, TextDecoration.BOLD));
        if (claim != null) {
            lore.add(Component.text(claim.formatLabel(), NamedTextColor.GRAY));
            lore.add(Component.text(claim.volume() + " blocks", NamedTextColor.DARK_GREEN));
        }
        lore.add(Component.text(buyMode ? "Click to purchase" : "Click to remove listing",
                buyMode ? NamedTextColor.YELLOW : NamedTextColor.RED));
        meta.lore(lore);
        tagListing(meta, listing.id());
        item.setItemMeta(meta);
        return item;
    }

    private static ItemStack claimItem(ClaimArea claim) {
        ItemStack item = new ItemStack(Material.GRASS_BLOCK);
        ItemMeta meta = item.getItemMeta();
        // The claim picker uses formatBounds and the claim's own name, while listing icons use
        // formatLabel.
        meta.displayName(Component.text(claim.displayName(), NamedTextColor.GREEN, TextDecoration.BOLD));
        meta.lore(List.of(
                Component.text(claim.formatBounds(), NamedTextColor.GRAY),
                Component.text(claim.volume() + " blocks", NamedTextColor.DARK_GREEN),
                Component.text("Click to set a price", NamedTextColor.YELLOW)
        ));
        tagListing(meta, claim.id());
        item.setItemMeta(meta);
        return item;
    }

    private static void tagListing(ItemMeta meta, UUID id) {
        if (listingKey == null) {
            return;
        }
        // The UUID is stored as its string form, which the read methods parse back with
        // UUID.fromString.
        meta.getPersistentDataContainer().set(listingKey, PersistentDataType.STRING, id.toString());
    }

    /**
     * On page index 1 of 3, the previous arrow reads "Page 1" and the next arrow reads "Page 3",
     * because labels are 1-based. With a single page neither arrow is set and the border panes
     * remain; the back button is always placed.
     */
    private static void addNavigation(Inventory inventory, int safePage, int totalPages, String backLabel) {
        if (safePage > 0) {
            inventory.setItem(PREV_PAGE_SLOT, labeledItem(Material.ARROW, "Previous Page", NamedTextColor.YELLOW, List.of(
                    Component.text("Page " + safePage, NamedTextColor.GRAY)
            )));
        }
        inventory.setItem(BACK_SLOT, labeledItem(Material.BARRIER, "Back", NamedTextColor.RED, List.of(
                Component.text(backLabel, NamedTextColor.GRAY)
        )));
        if (safePage < totalPages - 1) {
            inventory.setItem(NEXT_PAGE_SLOT, labeledItem(Material.ARROW, "Next Page", NamedTextColor.YELLOW, List.of(
                    Component.text("Page " + (safePage + 2), NamedTextColor.GRAY)
            )));
        }
    }

    private static ItemStack labeledItem(Material material, String title, NamedTextColor titleColor,
                                         List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Titles are bold in the given color, and the lore is applied exactly as passed.
        meta.displayName(Component.text(title, titleColor, TextDecoration.BOLD));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private static void fillBorder(Inventory inventory) {
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        meta.displayName(Component.text(" "));
        pane.setItemMeta(meta);
        for (int slot = 0; slot < SIZE; slot++) {
            // Covers the top row (0–8), bottom row (45–53), left column (slot % 9 == 0) and right
            // column (slot % 9 == 8). For example, 17 is in the right column and 18 in the left.
            // The pane's blank name hides the default item name on hover.
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, pane);
            }
        }
    }
}
