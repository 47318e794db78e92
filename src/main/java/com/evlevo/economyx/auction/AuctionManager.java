/*
 * Runs an auction house of item and land-claim listings and keeps them in auctions.yml. Listings
 * and items owed to offline sellers live in two in-memory maps. Every change marks the saver
 * dirty, and the saver writes a full snapshot through writeToDisk. Callers run load before start,
 * and shutdown last. Item listings expire: a repeating task and load and shutdown all sweep them,
 * handing each item back or queueing it in pendingReturns until deliverPendingReturns runs for
 * that player. Land listings are never swept, and a sale moves money through WalletManager and
 * claims through ClaimManager.
 */
package com.evlevo.economyx.auction;

import com.evlevo.economyx.claim.ClaimArea;
import com.evlevo.economyx.claim.ClaimManager;
import com.evlevo.economyx.config.PluginConfigManager;
import com.evlevo.economyx.util.DebouncedYamlSaver;
import com.evlevo.economyx.util.EffectSounds;
import com.evlevo.economyx.wallet.WalletManager;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class AuctionManager {

    /**
     * Delay passed to the saver as the wait before a marked change is written, in server ticks.
     */
    private static final long SAVE_DELAY_TICKS = 200L;

    private final JavaPlugin plugin;
    private final PluginConfigManager configs;
    private final WalletManager walletManager;
    private final ClaimManager claimManager;
    private final EffectSounds sounds;
    private final File auctionsFile;
    /**
     * Every active listing keyed by its listing id, including expired item listings until the next
     * sweep removes them.
     */
    private final Map<UUID, AuctionListing> listings = new HashMap<>();
    /**
     * Expired items for sellers who were offline at expiry, keyed by seller id and kept until that
     * player is handed them by deliverPendingReturns.
     */
    private final Map<UUID, List<ItemStack>> pendingReturns = new HashMap<>();
    private final DebouncedYamlSaver saver;

    /**
     * Handle of the repeating expiry sweep, kept so start can replace it and shutdown can stop it;
     * null before start or after shutdown.
     */
    private BukkitTask expirationTask;

    public AuctionManager(
            JavaPlugin plugin,
            PluginConfigManager configs,
            WalletManager walletManager,
            ClaimManager claimManager,
            EffectSounds sounds
    ) {
        this.plugin = plugin;
        this.configs = configs;
        this.walletManager = walletManager;
        this.claimManager = claimManager;
        this.sounds = sounds;
        this.auctionsFile = new File(plugin.getDataFolder(), "auctions.yml");
        // The saver receives writeToDisk as its write action, so save() only marks state dirty and
        // the file is written later or on flushSave.
        this.saver = new DebouncedYamlSaver(plugin, this::writeToDisk, SAVE_DELAY_TICKS);
    }

    public void load() {
        // Only the listings map is reset here; a missing file or missing section leaves the
        // manager with no listings.
        listings.clear();
        if (!auctionsFile.exists()) {
            return;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(auctionsFile);
        ConfigurationSection section = config.getConfigurationSection("listings");
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            // Any runtime failure in one entry (bad UUID key, unknown type name, missing seller or
            // claim-id, bad Base64) skips just that listing and keeps loading the rest.
            try {
                UUID id = UUID.fromString(key);
                ConfigurationSection listingSection = section.getConfigurationSection(key);
                if (listingSection == null) {
                    continue;
                }

                // An entry with no stored type is read as an item listing.
                AuctionListingType type = AuctionListingType.valueOf(listingSection.getString("type", "ITEM"));
                UUID sellerId = UUID.fromString(listingSection.getString("seller"));
                BigDecimal price = WalletManager.parseAmount(listingSection.getString("price", "0"));
                long createdAt = listingSection.getLong("created-at", System.currentTimeMillis());
                // Zero means no stored expiry; land listings keep zero, while item listings get
                // the default below.
                long expiresAt = listingSection.getLong("expires-at", 0L);

                ItemStack itemStack = null;
                UUID claimId = null;
                if (type == AuctionListingType.ITEM) {
                    itemStack = deserializeItem(listingSection.getString("item"));
                    if (expiresAt <= 0L) {
                        // Item listings without a stored expiry get 28 days from creation
                        expiresAt = createdAt + ListingDurationParser.MAX_DURATION_MILLIS;
                    }
                } else {
                    // Non-item listings must carry a claim-id, or the entry is skipped by the
                    // catch below.
                    claimId = UUID.fromString(listingSection.getString("claim-id"));
                }

                listings.put(id, new AuctionListing(
                        id,
                        sellerId,
                        type,
                        price,
                        createdAt,
                        expiresAt,
                        itemStack,
                        claimId
                ));
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Skipping invalid auction listing: " + key);
            }
        }

        ConfigurationSection pendingSection = config.getConfigurationSection("pending-returns");
        if (pendingSection != null) {
            for (String key : pendingSection.getKeys(false)) {
                try {
                    UUID playerId = UUID.fromString(key);
                    List<ItemStack> items = new ArrayList<>();
                    // Each entry is a list of Base64 strings; anything in the list that is not a
                    // String is ignored, and a list that decodes to nothing adds no entry.
                    List<?> rawItems = pendingSection.getList(key);
                    if (rawItems != null) {
                        for (Object raw : rawItems) {
                            if (raw instanceof String encoded) {
                                items.add(deserializeItem(encoded));
                            }
                        }
                    }
                    if (!items.isEmpty()) {
                        pendingReturns.put(playerId, items);
                    }
                } catch (IllegalArgumentException exception) {
                    plugin.getLogger().warning("Skipping invalid pending return entry: " + key);
                }
            }
        }

        // Sweeps right after loading so item listings that ran out while the server was down are
        // returned or queued at once.
        expireListings();
    }

    public void start() {
        // With auctions turned off no sweep task is scheduled, and a listing then expires only
        // through load or shutdown.
        if (!configs.isAuctionEnabled()) {
            return;
        }

        // Cancels any earlier timer so calling start twice does not leave two sweeps running.
        if (expirationTask != null) {
            expirationTask.cancel();
        }

        // Default 1200 ticks, which is one minute at the standard 20 ticks per second; it is used
        // as both the first delay and the period.
        long interval = configs.auction().getLong("expiration-check-interval-ticks", 1200L);
        expirationTask = Bukkit.getScheduler().runTaskTimer(plugin, this::expireListings, interval, interval);
    }

    public void save() {
        saver.markDirty();
    }

    public void flushSave() {
        saver.flushSync();
    }

    private void writeToDisk() {
        // Shallow snapshots are iterated instead of the live maps, and a fresh YamlConfiguration
        // is built, so listings removed since the last write disappear from the file.
        Map<UUID, AuctionListing> listingSnapshot = Map.copyOf(listings);
        Map<UUID, List<ItemStack>> pendingSnapshot = Map.copyOf(pendingReturns);

        FileConfiguration config = new YamlConfiguration();
        for (AuctionListing listing : listingSnapshot.values()) {
            String path = "listings." + listing.id();
            config.set(path + ".type", listing.type().name());
            config.set(path + ".seller", listing.sellerId().toString());
            config.set(path + ".price", listing.price().toPlainString());
            config.set(path + ".created-at", listing.createdAtMillis());
            // The expiry is written only when the listing reports one, so land listings normally
            // have no expires-at key and load reads them back as zero.
            if (listing.hasExpiry()) {
                config.set(path + ".expires-at", listing.expiresAtMillis());
            }
            // An item listing whose stack is null writes neither item nor claim-id, and load then
            // decodes it as an air stack.
            if (listing.type() == AuctionListingType.ITEM && listing.itemStack() != null) {
                config.set(path + ".item", serializeItem(listing.itemStack()));
            } else if (listing.claimId() != null) {
                config.set(path + ".claim-id", listing.claimId().toString());
            }
        }

        for (Map.Entry<UUID, List<ItemStack>> entry : pendingSnapshot.entrySet()) {
            List<String> encodedItems = new ArrayList<>();
            for (ItemStack item : entry.getValue()) {
                encodedItems.add(serializeItem(item));
            }
            config.set("pending-returns." + entry.getKey(), encodedItems);
        }

        try {
            // A failed write is only logged; the in-memory state stays, and the file remains as it
            // was until the next successful save.
            config.save(auctionsFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save auctions: " + exception.getMessage());
        }
    }

    public String listItemFromHand(Player player, BigDecimal price, String expectedMaterial, long durationMillis) {
        if (!canCreateListing(player)) {
            // The limit is checked against every stored listing of this seller, so expired item
            // listings not yet swept still count.
            return "You have reached the maximum of " + getMaxListings(player) + " active listings.";
        }

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            return "Hold the item you want to sell in your main hand.";
        }

        // A non-null name must resolve to a Material equal to the held type; an unknown name is
        // treated as a mismatch.
        if (expectedMaterial != null) {
            Material expected = Material.matchMaterial(expectedMaterial);
            if (expected == null || hand.getType() != expected) {
                return "Held item does not match " + expectedMaterial + ".";
            }
        }

        // The price check runs after the hand checks but before the hand is emptied, so a bad
        // price leaves the inventory untouched.
        if (!isValidPrice(price)) {
            return "Price must be greater than zero.";
        }

        // The stack is cloned before its amount is set to zero, so the listing keeps the full item
        // while the player's hand becomes empty.
        ItemStack listingItem = hand.clone();
        hand.setAmount(0);
        player.updateInventory();

        // Expiry is an absolute wall-clock time, e.g. now plus 3,600,000 ms for a one-hour
        // listing.
        long expiresAt = System.currentTimeMillis() + durationMillis;
        AuctionListing listing = AuctionListing.item(UUID.randomUUID(), player.getUniqueId(), price, expiresAt, listingItem);
        listings.put(listing.id(), listing);
        save();

        return "Listed " + formatItemName(listingItem) + " for " + formatPrice(price)
                + " for " + ListingDurationParser.formatDuration(durationMillis)
                + " (ID: " + shortId(listing.id()) + ").";
    }

    public String listLand(Player player, UUID claimId, BigDecimal price) {
        if (!canCreateListing(player)) {
            return "You have reached the maximum of " + getMaxListings(player) + " active listings.";
        }

        ClaimArea claim = claimManager.getClaimById(claimId);
        if (claim == null) {
            return "That land claim no longer exists.";
        }
        // The claim must exist, be owned by the caller and not already be on sale; the two claim
        // checks are repeated at purchase time.
        if (!claim.owner().equals(player.getUniqueId())) {
            return "You do not own that land claim.";
        }
        if (isClaimListed(claimId)) {
            return "That land claim is already listed.";
        }
        if (!isValidPrice(price)) {
            return "Price must be greater than zero.";
        }

        AuctionListing listing = AuctionListing.land(UUID.randomUUID(), player.getUniqueId(), price, claimId);
        listings.put(listing.id(), listing);
        save();

        return "Listed land \"" + claim.displayName() + "\" for " + formatPrice(price)
                + " (ID: " + shortId(listing.id()) + ").";
    }

    /**
     * Checks run in order: the listing exists, is not expired, is not the buyer's own, and the
     * buyer can afford it, and only then does the sale branch on type.
     */
    public String buyListing(Player buyer, UUID listingId) {
        AuctionListing listing = listings.get(listingId);
        if (listing == null) {
            return "That listing is no longer available.";
        }
        if (listing.isExpired()) {
            return "That listing has expired.";
        }
        if (listing.sellerId().equals(buyer.getUniqueId())) {
            return "You cannot buy your own listing.";
        }
        if (!walletManager.hasBalance(buyer.getUniqueId(), listing.price())) {
            return "You need " + formatPrice(listing.price()) + " to buy this listing.";
        }

        // The seller is looked up as an OfflinePlayer because the sale must work while the seller
        // is offline; the type branch then settles money and goods.
        OfflinePlayer seller = Bukkit.getOfflinePlayer(listing.sellerId());
        if (listing.type() == AuctionListingType.ITEM) {
            return buyItemListing(buyer, listing, seller);
        }

        return buyLandListing(buyer, listing, seller);
    }

    public String cancelListing(Player seller, UUID listingId) {
        AuctionListing listing = listings.get(listingId);
        if (listing == null) {
            return "That listing was not found.";
        }
        // Either the seller or any op may remove a listing.
        if (!listing.sellerId().equals(seller.getUniqueId()) && !seller.isOp()) {
            return "You do not own that listing.";
        }

        listings.remove(listingId);
        // The stored item goes to the player passed in; land listings return nothing because the
        // claim never left its owner.
        if (listing.type() == AuctionListingType.ITEM && listing.itemStack() != null) {
            giveItem(seller, listing.itemStack().clone());
        }
        save();
        return "Removed listing " + shortId(listingId) + ".";
    }

    public List<AuctionListing> getFilteredListings(AuctionFilter filter) {
        List<AuctionListing> result = new ArrayList<>();
        for (AuctionListing listing : listings.values()) {
            // Expired item listings that the sweep has not yet removed are hidden here, but they
            // are not deleted.
            if (listing.type() == AuctionListingType.ITEM && listing.isExpired()) {
                continue;
            }
            // A filter that matches none of the three branches, null included, adds nothing and
            // yields an empty list.
            if (filter == AuctionFilter.ALL) {
                result.add(listing);
            } else if (filter == AuctionFilter.ITEMS && listing.type() == AuctionListingType.ITEM) {
                result.add(listing);
            } else if (filter == AuctionFilter.LAND && listing.type() == AuctionListingType.LAND) {
                result.add(listing);
            }
        }
        // Newest first: a listing created at 2000 ms sorts before one created at 1000 ms.
        result.sort(Comparator.comparingLong(AuctionListing::createdAtMillis).reversed());
        return result;
    }

    public List<AuctionListing> getListingsForSeller(UUID sellerId) {
        List<AuctionListing> result = new ArrayList<>();
        for (AuctionListing listing : listings.values()) {
            if (listing.type() == AuctionListingType.ITEM && listing.isExpired()) {
                continue;
            }
            if (listing.sellerId().equals(sellerId)) {
                result.add(listing);
            }
        }
        result.sort(Comparator.comparingLong(AuctionListing::createdAtMillis).reversed());
        return result;
    }

    /**
     * Counts every stored listing of this seller with no expiry check, so it can exceed what
     * getListingsForSeller shows.
     */
    public int countListings(UUID sellerId) {
        int count = 0;
        for (AuctionListing listing : listings.values()) {
            if (listing.sellerId().equals(sellerId)) {
                count++;
            }
        }
        return count;
    }

    public boolean canCreateListing(Player player) {
        return countListings(player.getUniqueId()) < getMaxListings(player);
    }

    public int getMaxListings(Player player) {
        // Ops get their own limit, default 100, against the normal default of 10.
        if (player.isOp()) {
            return configs.auction().getInt("max-listings-op", 100);
        }
        return configs.auction().getInt("max-listings", 10);
    }

    public boolean isClaimListed(UUID claimId) {
        for (AuctionListing listing : listings.values()) {
            if (listing.type() == AuctionListingType.LAND && claimId.equals(listing.claimId())) {
                return true;
            }
        }
        return false;
    }

    public AuctionListing getListing(UUID listingId) {
        return listings.get(listingId);
    }

    public String formatPrice(BigDecimal price) {
        return configs.currencySymbol() + walletManager.formatBalance(price);
    }

    public String shortId(UUID listingId) {
        // The first eight hex digits of the id, e.g. "123e4567" for
        // 123e4567-e89b-12d3-a456-426614174000.
        return listingId.toString().substring(0, 8);
    }

    public UUID resolveListingId(String raw) {
        // Returns the first key whose text starts with raw; HashMap order decides between several
        // matches, and an empty raw matches whichever key comes first.
        for (UUID listingId : listings.keySet()) {
            if (listingId.toString().startsWith(raw)) {
                return listingId;
            }
        }
        return null;
    }

    public String formatListingExpiry(AuctionListing listing) {
        if (!listing.hasExpiry()) {
            return "No expiry";
        }
        return ListingDurationParser.formatRemaining(listing.expiresAtMillis());
    }

    public void deliverPendingReturns(Player player) {
        // The entry is removed before any item is given, so a second call finds nothing and cannot
        // hand the items out twice.
        List<ItemStack> items = pendingReturns.remove(player.getUniqueId());
        if (items == null || items.isEmpty()) {
            return;
        }
        for (ItemStack item : items) {
            // Each stored stack is cloned before it is given, so the stack handed over is a
            // separate copy.
            giveItem(player, item.clone());
        }
        save();
        player.sendMessage("Returned " + items.size() + " expired auction item(s) to you.");
    }

    public void shutdown() {
        if (expirationTask != null) {
            expirationTask.cancel();
            expirationTask = null;
        }
        // The timer is stopped first, then a final sweep runs, and only then is the save flushed
        // synchronously, so items returned or queued by the sweep are written too.
        expireListings();
        flushSave();
    }

    private void expireListings() {
        // Ids are gathered first and removed in a second loop because removing from the map while
        // iterating its values would throw ConcurrentModificationException.
        List<UUID> expiredIds = new ArrayList<>();
        for (AuctionListing listing : listings.values()) {
            if (listing.type() == AuctionListingType.ITEM && listing.isExpired()) {
                expiredIds.add(listing.id());
            }
        }

        if (expiredIds.isEmpty()) {
            return;
        }

        for (UUID listingId : expiredIds) {
            AuctionListing listing = listings.remove(listingId);
            // A null or item-less entry is dropped from the map but returns nothing.
            if (listing == null || listing.itemStack() == null) {
                continue;
            }

            returnItemToSeller(listing.sellerId(), listing.itemStack().clone());
            Player seller = Bukkit.getPlayer(listing.sellerId());
            if (seller != null) {
                seller.sendMessage("Your auction listing " + shortId(listing.id()) + " expired.");
            }
        }
        save();
    }

    private void returnItemToSeller(UUID sellerId, ItemStack item) {
        Player onlineSeller = Bukkit.getPlayer(sellerId);
        if (onlineSeller != null) {
            giveItem(onlineSeller, item);
            return;
        }

        // Offline sellers get a list created on first use, and later expiries append to that list.
        pendingReturns.computeIfAbsent(sellerId, ignored -> new ArrayList<>()).add(item);
    }

    private String buyItemListing(Player buyer, AuctionListing listing, OfflinePlayer seller) {
        ItemStack item = listing.itemStack();
        // A listing whose item is missing or decoded as air is removed instead of sold, and no
        // money moves.
        if (item == null || item.getType().isAir()) {
            listings.remove(listing.id());
            save();
            return "That item listing is invalid and was removed.";
        }

        // Money moves before the item is given and before the listing is removed; the earlier
        // hasBalance check is the only funds check shown.
        walletManager.transfer(buyer.getUniqueId(), listing.sellerId(), listing.price());
        giveItem(buyer, item.clone());
        listings.remove(listing.id());
        save();

        // getName can be null for a player the server has never seen, so a generic word stands in
        // for the name.
        String sellerName = seller.getName() != null ? seller.getName() : "seller";
        Player onlineSeller = seller.getPlayer();
        if (onlineSeller != null) {
            onlineSeller.sendMessage(buyer.getName() + " bought your listing for " + formatPrice(listing.price()) + ".");
            sounds.playGtlSold(onlineSeller);
        }

        return "Purchased " + formatItemName(item) + " from " + sellerName + ".";
    }

    private String buyLandListing(Player buyer, AuctionListing listing, OfflinePlayer seller) {
        ClaimArea claim = claimManager.getClaimById(listing.claimId());
        if (claim == null) {
            listings.remove(listing.id());
            save();
            return "That land listing is no longer valid and was removed.";
        }

        // A claim that was deleted or passed to someone else since listing makes the listing
        // stale; it is removed and no money moves.
        if (!claim.owner().equals(listing.sellerId())) {
            listings.remove(listing.id());
            save();
            return "That land listing is no longer valid and was removed.";
        }

        // Payment first, then the claim owner changes to the buyer, then the listing is removed.
        walletManager.transfer(buyer.getUniqueId(), listing.sellerId(), listing.price());
        claimManager.transferOwnership(listing.claimId(), buyer.getUniqueId());
        listings.remove(listing.id());
        save();

        String sellerName = seller.getName() != null ? seller.getName() : "seller";
        Player onlineSeller = seller.getPlayer();
        if (onlineSeller != null) {
            onlineSeller.sendMessage(buyer.getName() + " bought your land listing for " + formatPrice(listing.price()) + ".");
            sounds.playGtlSold(onlineSeller);
        }

        return "Purchased land \"" + claim.displayName() + "\" from " + sellerName + ".";
    }

    private void giveItem(Player player, ItemStack item) {
        // addItem returns the stacks that did not fit, and each one is dropped at the player's
        // feet so nothing is lost.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
        for (ItemStack drop : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
    }

    private boolean isValidPrice(BigDecimal price) {
        // compareTo ignores scale, so 0.00 is rejected just like 0, while 0.01 passes; a null
        // price throws.
        return price.compareTo(BigDecimal.ZERO) > 0;
    }

    private String formatItemName(ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            // A custom display name is flattened to plain text without formatting.
            return PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName());
        }
        // Without a display name the material name is used, e.g. DIAMOND_SWORD becomes "diamond
        // sword".
        return item.getType().name().toLowerCase().replace('_', ' ');
    }

    private String serializeItem(ItemStack itemStack) {
        // Uses the stack's byte serialization and stores it as Base64 text in the YAML.
        return Base64.getEncoder().encodeToString(itemStack.serializeAsBytes());
    }

    private ItemStack deserializeItem(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            // Null or blank text becomes an air stack, which buyItemListing later treats as an
            // invalid listing.
            return new ItemStack(Material.AIR);
        }
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(encoded));
    }

}
