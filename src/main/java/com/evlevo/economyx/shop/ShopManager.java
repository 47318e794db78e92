/*
 * Loads shop categories and listings from the shop configuration and runs buy and sell trades
 * against the wallet and a player's inventory. load rebuilds three structures together: the
 * ordered category list, categories by id, and a flat map from listing id to listing that holds
 * both top-level listings and their variants. Items come in three forms: a plain listing, a group
 * whose variants share one price (a list of material names), or a group whose named variant
 * sections each carry their own material and price. purchase and sell look listings up by id,
 * refuse groups, and move items and money only after every check has passed.
 */
package com.evlevo.economyx.shop;

import com.evlevo.economyx.config.PluginConfigManager;
import com.evlevo.economyx.wallet.WalletManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ShopManager {

    private final PluginConfigManager configs;
    private final WalletManager walletManager;

    /**
     * Keeps the configuration's key order so menus show categories in file order; categoriesById
     * and listingsById index the same objects for lookup.
     */
    private final List<ShopCategory> categories = new ArrayList<>();
    private final Map<String, ShopCategory> categoriesById = new HashMap<>();
    private final Map<String, ShopListing> listingsById = new HashMap<>();

    public ShopManager(PluginConfigManager configs, WalletManager walletManager) {
        this.configs = configs;
        this.walletManager = walletManager;
    }

    /**
     * Clears all three structures first, so calling load again fully reloads the shop; with no
     * "categories" section the shop stays empty.
     */
    public void load() {
        categories.clear();
        categoriesById.clear();
        listingsById.clear();

        ConfigurationSection section = configs.shop().getConfigurationSection("categories");
        if (section == null) {
            return;
        }

        for (String categoryId : section.getKeys(false)) {
            ConfigurationSection categorySection = section.getConfigurationSection(categoryId);
            if (categorySection == null) {
                continue;
            }

            String displayName = categorySection.getString("display-name", categoryId);
            // An unknown, air or non-item icon name falls back to CHEST rather than dropping the
            // category.
            Material icon = Material.matchMaterial(categorySection.getString("icon", "CHEST"));
            if (icon == null || icon.isAir() || !icon.isItem()) {
                icon = Material.CHEST;
            }

            List<ShopListing> items = loadCategoryItems(categoryId, categorySection.getConfigurationSection("items"));
            ShopCategory category = new ShopCategory(categoryId, displayName, icon, items);
            categories.add(category);
            categoriesById.put(categoryId, category);

            // Variants are indexed alongside their parent so clicks in a group menu can resolve
            // them directly; if two entries share an id, the one loaded later replaces the earlier
            // one in this map.
            for (ShopListing listing : items) {
                listingsById.put(listing.uniqueId(), listing);
                for (ShopListing variant : listing.variants()) {
                    listingsById.put(variant.uniqueId(), variant);
                }
            }
        }
    }

    /**
     * Entries without a usable material or a positive price are skipped silently, so a bad entry
     * drops only that item and not the whole category.
     */
    private List<ShopListing> loadCategoryItems(String categoryId, ConfigurationSection itemsSection) {
        List<ShopListing> items = new ArrayList<>();
        if (itemsSection == null) {
            return items;
        }

        for (String itemId : itemsSection.getKeys(false)) {
            ConfigurationSection itemSection = itemsSection.getConfigurationSection(itemId);
            if (itemSection == null) {
                continue;
            }

            Material material = Material.matchMaterial(itemSection.getString("material", ""));
            if (material == null || material.isAir() || !material.isItem()) {
                continue;
            }

            // Clamps the stack size to the range from 1 to the material's max stack: amount 100 on
            // a 64-stack material gives 64, and 0 or a negative value gives 1.
            int amount = Math.max(1, Math.min(material.getMaxStackSize(), itemSection.getInt("amount", 1)));
            String displayName = itemSection.getString("display-name", "");
            boolean buyOnly = itemSection.getBoolean("buy-only", false);
            ConfigurationSection variantsSection = itemSection.getConfigurationSection("variants");

            // Detail format: variants as named sections with own material/price
            if (variantsSection != null && hasPricedVariants(variantsSection)) {
                List<ShopListing> variants = loadPricedVariants(categoryId, itemId, amount, buyOnly, variantsSection);
                // A group whose variants all failed validation is dropped entirely, not kept as an
                // empty group.
                if (variants.isEmpty()) {
                    continue;
                }
                items.add(new ShopListing(itemId, categoryId, material, amount,
                        variants.getFirst().price(), displayName, variants, buyOnly, BigDecimal.ZERO));
                continue;
            }

            BigDecimal price;
            try {
                price = WalletManager.parseAmount(itemSection.getString("price", "0"));
            } catch (NumberFormatException exception) {
                continue;
            }

            // Zero or negative buy prices, including the "0" default when price is absent, exclude
            // the item.
            if (price.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            BigDecimal sellPrice = resolveSellPrice(itemSection, price, buyOnly);

            // Simple format: variants as material list, shared price
            List<String> variantMaterials = itemSection.getStringList("variants");
            // The parent listing and every variant share the same price and sell price; material
            // names that don't resolve are skipped.
            if (!variantMaterials.isEmpty()) {
                List<ShopListing> variants = loadVariants(categoryId, itemId, amount, price, sellPrice, buyOnly, variantMaterials);
                if (variants.isEmpty()) {
                    continue;
                }
                items.add(new ShopListing(itemId, categoryId, material, amount, price, displayName, variants, buyOnly, sellPrice));
                continue;
            }

            items.add(new ShopListing(itemId, categoryId, material, amount, price, displayName, buyOnly, sellPrice));
        }

        return items;
    }

    /**
     * Returns true as soon as any child key is itself a section, so one named variant section is
     * enough to select the detailed format.
     */
    private static boolean hasPricedVariants(ConfigurationSection variantsSection) {
        for (String key : variantsSection.getKeys(false)) {
            if (variantsSection.getConfigurationSection(key) != null) {
                return true;
            }
        }
        return false;
    }

    private List<ShopListing> loadPricedVariants(String categoryId, String groupId, int amount, boolean buyOnly, ConfigurationSection variantsSection) {
        List<ShopListing> variants = new ArrayList<>();
        for (String variantId : variantsSection.getKeys(false)) {
            ConfigurationSection variantSection = variantsSection.getConfigurationSection(variantId);
            if (variantSection == null) {
                continue;
            }

            Material variantMaterial = Material.matchMaterial(variantSection.getString("material", ""));
            if (variantMaterial == null || variantMaterial.isAir() || !variantMaterial.isItem()) {
                continue;
            }

            BigDecimal price;
            try {
                price = WalletManager.parseAmount(variantSection.getString("price", "0"));
            } catch (NumberFormatException exception) {
                continue;
            }

            if (price.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            String displayName = variantSection.getString("display-name", "");
            BigDecimal sellPrice = resolveSellPrice(variantSection, price, buyOnly);
            // Variant ids join the group id and the section key, so variant "red" of item "wool"
            // becomes "wool-red".
            variants.add(new ShopListing(groupId + "-" + variantId, categoryId, variantMaterial, amount, price, displayName, buyOnly, sellPrice));
        }
        return variants;
    }

    private List<ShopListing> loadVariants(String categoryId, String groupId, int amount, BigDecimal price, BigDecimal sellPrice, boolean buyOnly, List<String> variantMaterials) {
        List<ShopListing> variants = new ArrayList<>();
        for (String materialName : variantMaterials) {
            Material variantMaterial = Material.matchMaterial(materialName);
            if (variantMaterial == null || variantMaterial.isAir() || !variantMaterial.isItem()) {
                continue;
            }
            // Ids here use the lowercased material name, so RED_WOOL under group "wool" becomes
            // "wool-red_wool".
            String variantId = groupId + "-" + variantMaterial.name().toLowerCase();
            variants.add(new ShopListing(variantId, categoryId, variantMaterial, amount, price, "", buyOnly, sellPrice));
        }
        return variants;
    }

    /**
     * Buy-only listings always sell for zero; an explicit sell-price is parsed as given, and a
     * missing or unparsable one falls back to the ratio-derived default.
     */
    private BigDecimal resolveSellPrice(ConfigurationSection section, BigDecimal buyPrice, boolean buyOnly) {
        if (buyOnly) {
            return BigDecimal.ZERO;
        }
        if (section.contains("sell-price")) {
            try {
                return WalletManager.parseAmount(section.getString("sell-price", "0"));
            } catch (NumberFormatException exception) {
                return defaultSellPrice(buyPrice);
            }
        }
        return defaultSellPrice(buyPrice);
    }

    private BigDecimal defaultSellPrice(BigDecimal buyPrice) {
        // Divides at scale 2 with HALF_UP rounding: buy 10.00 at ratio 5 gives 2.00, and buy 1 at
        // ratio 3 gives 0.33.
        return buyPrice.divide(BigDecimal.valueOf(buySellRatio()), 2, RoundingMode.HALF_UP);
    }

    public List<ShopCategory> getCategories() {
        // Returns a copy, so callers can't change the loaded category order.
        return List.copyOf(categories);
    }

    public ShopCategory getCategory(String categoryId) {
        return categoriesById.get(categoryId);
    }

    /**
     * An unknown category id gives an empty list instead of null.
     */
    public List<ShopListing> getCategoryListings(String categoryId) {
        ShopCategory category = categoriesById.get(categoryId);
        if (category == null) {
            return List.of();
        }
        return category.items();
    }

    public ShopListing getListing(String uniqueId) {
        return listingsById.get(uniqueId);
    }

    public String getTitle() {
        return configs.shop().getString("title", "Server Shop");
    }

    public String formatPrice(BigDecimal price) {
        return configs.currencySymbol() + walletManager.formatBalance(price);
    }

    /**
     * Sell price for a listing. When an item advertises a {@code sell-price}, that exact value is
     * used; otherwise the configured buy:sell ratio derives it from {@code buy-sell-ratio}.
     */
    public BigDecimal sellPrice(ShopListing listing) {
        // The value is fixed when load runs, so a changed ratio only takes effect after the next
        // load.
        return listing.sellPrice();
    }

    public int buySellRatio() {
        // Floored at 1 so a zero or negative setting can't cause division by zero in
        // defaultSellPrice.
        return Math.max(1, configs.shop().getInt("buy-sell-ratio", 5));
    }

    public String purchase(Player player, String uniqueId) {
        return purchase(player, uniqueId, 1);
    }

    /**
     * Each step returns a player-facing message; the listener tells success apart by the
     * "Purchased " prefix.
     */
    public String purchase(Player player, String uniqueId, int quantity) {
        if (quantity <= 0) {
            return "Invalid purchase quantity.";
        }

        ShopListing listing = listingsById.get(uniqueId);
        if (listing == null) {
            return "That item is no longer available.";
        }

        if (listing.isGroup()) {
            return "Open this item to choose a variant.";
        }

        // Quantity counts listing bundles: a 16-item listing at 2.50 bought with quantity 10 gives
        // 160 items for 25.00.
        int totalAmount = listing.amount() * quantity;
        BigDecimal totalPrice = listing.price().multiply(BigDecimal.valueOf(quantity)).setScale(2, RoundingMode.HALF_UP);
        // Only the balance is checked here; money is taken after the items are in the inventory,
        // so a full inventory never charges the player.
        if (!walletManager.hasBalance(player.getUniqueId(), totalPrice)) {
            return "Insufficient balance. You need " + formatPrice(totalPrice) + ".";
        }

        ItemStack stack = new ItemStack(listing.material(), totalAmount);
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
        if (!leftover.isEmpty()) {
            // Take back the part that did fit, since the purchase is not charged
            int notAdded = 0;
            for (ItemStack rest : leftover.values()) {
                notAdded += rest.getAmount();
            }
            if (totalAmount - notAdded > 0) {
                player.getInventory().removeItem(new ItemStack(listing.material(), totalAmount - notAdded));
            }
            return "Not enough inventory space.";
        }

        // Reached only when every item fitted, so the charge matches exactly what was delivered.
        walletManager.removeBalance(player.getUniqueId(), totalPrice);
        return "Purchased " + totalAmount + "x " + listing.label() + " for " + formatPrice(totalPrice) + ".";
    }

    public String sell(Player player, String uniqueId, int quantity) {
        if (quantity <= 0) {
            return "Invalid sell quantity.";
        }

        ShopListing listing = listingsById.get(uniqueId);
        if (listing == null) {
            return "That item is no longer available.";
        }

        if (listing.isGroup()) {
            return "Open this item to choose a variant.";
        }

        if (listing.buyOnly()) {
            return "This item cannot be sold to the shop.";
        }

        // Payout uses the stored sell price of one bundle times quantity: sell price 0.50 and
        // quantity 10 pays 5.00 for ten bundles.
        int totalAmount = listing.amount() * quantity;
        int inventoryAmount = countItems(player, listing.material());
        // The full amount must already be present; partial sales are refused and nothing is
        // removed.
        if (inventoryAmount < totalAmount) {
            return "You don't have enough " + listing.label() + ".";
        }

        player.getInventory().removeItem(new ItemStack(listing.material(), totalAmount));
        BigDecimal totalPayout = sellPrice(listing).multiply(BigDecimal.valueOf(quantity)).setScale(2, RoundingMode.HALF_UP);
        walletManager.addBalance(player.getUniqueId(), totalPayout);
        return "Sold " + totalAmount + "x " + listing.label() + " for " + formatPrice(totalPayout) + ".";
    }

    /**
     * Sums every storage-content stack of the material, ignoring empty slots, across as many
     * stacks as it takes.
     */
    private static int countItems(Player player, Material material) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() == material) {
                count += stack.getAmount();
            }
        }
        return count;
    }
}
