/*
 * Builds a 54-slot chest menu that lists a player's land claims one page at a time, and reads back
 * which claim a clicked item stands for. createListMenu clamps the requested page, then draws a
 * glass-pane border, a header, up to 28 claim items and the page and close buttons. Each claim
 * item stores its claim UUID as a string in its persistent data under claimKey, and readClaimId
 * parses it back out. init must run first: until claimKey is set, items stay untagged and
 * readClaimId returns null. The slot getters expose the button positions so click handling can
 * match them.
 */
package com.evlevo.economyx.claim;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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

/**
 * Builds the paginated claim list inventory.
 */
public final class ClaimGuiFactory {

    private static final int SIZE = 54;
    /**
     * Interior slots of the six-row grid, columns 1 to 7 of rows 1 to 4, so entries never land on
     * the border that fillBorder paints; the 28 slots set ENTRIES_PER_PAGE.
     */
    private static final int[] ENTRY_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };
    private static final int ENTRIES_PER_PAGE = ENTRY_SLOTS.length;
    /**
     * The three navigation slots sit in the bottom border row (slots 45 to 53) and overwrite its
     * panes.
     */
    private static final int BACK_SLOT = 49;
    private static final int PREV_PAGE_SLOT = 45;
    private static final int NEXT_PAGE_SLOT = 53;

    /**
     * Stays null until init runs; while null, tagClaim does nothing and readClaimId returns null.
     */
    private static NamespacedKey claimKey;

    private ClaimGuiFactory() {
    }

    public static void init(JavaPlugin plugin) {
        claimKey = new NamespacedKey(plugin, "claim_id");
    }

    public static Inventory createListMenu(ClaimManager claimManager, Player player, int page) {
        List<ClaimArea> claims = claimManager.getClaims(player.getUniqueId());
        int maxClaims = claimManager.getMaxClaims(player);
        // There is always at least one page, even with no claims. Example: 30 claims over 28 slots
        // gives ceil(30/28) = 2 pages, and exactly 28 claims gives 1.
        int totalPages = Math.max(1, (int) Math.ceil((double) claims.size() / ENTRIES_PER_PAGE));
        // Clamps out-of-range requests: with 2 pages, page 5 becomes 1 and page -3 becomes 0, so
        // callers may pass page+1 or page-1 without a bounds check.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));

        // The holder must exist before createInventory can use it, so it is linked to the
        // inventory afterwards; it records the clamped page, not the requested one.
        ClaimMenuHolder holder = new ClaimMenuHolder(safePage);
        Inventory inventory = Bukkit.createInventory(holder, SIZE,
                Component.text("Your Claims (" + (safePage + 1) + "/" + totalPages + ")"));
        holder.setInventory(inventory);

        // The border goes in first so that the header, entries and navigation placed afterwards
        // replace panes where they overlap.
        fillBorder(inventory);
        inventory.setItem(4, labeledItem(Material.MAP, "Your Land Claims", NamedTextColor.GOLD,
                List.of(
                        Component.text(claims.size() + "/" + maxClaims + " claims", NamedTextColor.YELLOW),
                        Component.text("Left-click: highlight claim", NamedTextColor.GRAY),
                        Component.text("Shift-click: teleport (" + claimManager.formatListTeleportCost() + ")", NamedTextColor.AQUA),
                        Component.text("Outline at your foot level", NamedTextColor.DARK_GRAY),
                        Component.text("Right-click: sell on auction", NamedTextColor.GOLD))));

        if (claims.isEmpty()) {
            inventory.setItem(22, labeledItem(Material.BARRIER, "No Claims", NamedTextColor.RED,
                    List.of(
                            Component.text("You have not claimed any land yet.", NamedTextColor.GRAY),
                            Component.text("Use /claim pos1, pos2, create <name>", NamedTextColor.AQUA))));
        } else {
            // Entries follow list order: page index 1 starts at claim 28 and fills slots until the
            // list runs out, leaving the remaining interior slots empty.
            int startIndex = safePage * ENTRIES_PER_PAGE;
            for (int slotIndex = 0; slotIndex < ENTRY_SLOTS.length; slotIndex++) {
                int claimIndex = startIndex + slotIndex;
                if (claimIndex >= claims.size()) {
                    break;
                }
                inventory.setItem(ENTRY_SLOTS[slotIndex],
                        claimItem(claimManager, claims.get(claimIndex), claimIndex + 1));
            }
        }

        addNavigation(inventory, safePage, totalPages);
        return inventory;
    }

    public static int backSlot() {
        return BACK_SLOT;
    }

    public static int prevPageSlot() {
        return PREV_PAGE_SLOT;
    }

    public static int nextPageSlot() {
        return NEXT_PAGE_SLOT;
    }

    /**
     * Returns null instead of throwing for a null item, missing meta, an untagged item such as a
     * border pane or button, or a stored string that is not a valid UUID.
     */
    public static UUID readClaimId(ItemStack item) {
        if (item == null || claimKey == null) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }

        String raw = meta.getPersistentDataContainer().get(claimKey, PersistentDataType.STRING);
        if (raw == null) {
            return null;
        }

        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static ItemStack claimItem(ClaimManager claimManager, ClaimArea claim, int index) {
        // Listed claims get a gold block and gold title and drop the sell hint; the right-click
        // sell line is only added for unlisted ones.
        boolean listed = claimManager.isClaimListed(claim.id());
        int trustedCount = claimManager.getTrustedCount(claim.id());
        Material material = listed ? Material.GOLD_BLOCK : Material.GRASS_BLOCK;
        NamedTextColor titleColor = listed ? NamedTextColor.GOLD : NamedTextColor.GREEN;

        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("World: " + claim.world(), NamedTextColor.GRAY));
        lore.add(Component.text("(" + claim.minX() + ", " + claim.minY() + ", " + claim.minZ() + ") to ("
                + claim.maxX() + ", " + claim.maxY() + ", " + claim.maxZ() + ")", NamedTextColor.GRAY));
        lore.add(Component.text(claim.volume() + " blocks", NamedTextColor.DARK_GREEN));
        lore.add(Component.text("Trusted players: " + trustedCount, NamedTextColor.AQUA));
        if (listed) {
            lore.add(Component.text("Listed on auction", NamedTextColor.GOLD));
        }
        lore.add(Component.text("ID: " + shortId(claim.id()), NamedTextColor.DARK_GRAY));
        lore.add(Component.text("Left-click: highlight", NamedTextColor.YELLOW));
        lore.add(Component.text("Shift-click: teleport (" + claimManager.formatListTeleportCost() + ")", NamedTextColor.AQUA));
        if (!listed) {
            lore.add(Component.text("Right-click: sell on auction", NamedTextColor.GOLD));
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(claim.displayName(), titleColor, TextDecoration.BOLD));
        meta.lore(lore);
        // This tag is what readClaimId later reads to map a clicked item back to this claim.
        tagClaim(meta, claim.id());
        item.setItemMeta(meta);
        return item;
    }

    private static void tagClaim(ItemMeta meta, UUID id) {
        if (claimKey != null) {
            meta.getPersistentDataContainer().set(claimKey, PersistentDataType.STRING, id.toString());
        }
    }

    private static String shortId(UUID claimId) {
        // Keeps the first eight characters of the UUID text, which is its first hyphen-free group.
        return claimId.toString().substring(0, 8);
    }

    private static void addNavigation(Inventory inventory, int safePage, int totalPages) {
        // Previous and next buttons appear only when such a page exists, and their lore uses
        // 1-based numbers: on the third page (safePage 2) they read Page 2 and Page 4.
        if (safePage > 0) {
            inventory.setItem(PREV_PAGE_SLOT, labeledItem(Material.ARROW, "Previous Page", NamedTextColor.YELLOW,
                    List.of(Component.text("Page " + safePage, NamedTextColor.GRAY))));
        }

        inventory.setItem(BACK_SLOT, labeledItem(Material.BARRIER, "Close", NamedTextColor.RED,
                List.of(Component.text("Close this menu", NamedTextColor.GRAY))));

        if (safePage < totalPages - 1) {
            inventory.setItem(NEXT_PAGE_SLOT, labeledItem(Material.ARROW, "Next Page", NamedTextColor.YELLOW,
                    List.of(Component.text("Page " + (safePage + 2), NamedTextColor.GRAY))));
        }
    }

    private static ItemStack labeledItem(Material material, String title, NamedTextColor titleColor, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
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

        for (int i = 0; i < SIZE; i++) {
            // Border test for a 9-wide grid: the top row (0-8), the bottom row (45-53), and the
            // first and last columns (i % 9 of 0 or 8).
            if (i < 9 || i >= 45 || i % 9 == 0 || i % 9 == 8) {
                inventory.setItem(i, pane);
            }
        }
    }
}
