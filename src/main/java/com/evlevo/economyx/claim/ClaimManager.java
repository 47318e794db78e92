/*
 * Manages land claims: players mark two corners, create a named box-shaped claim that may cost
 * money, and can trust other players, unclaim it, hand it over or teleport into it. Claims live in
 * memory and are read from and written to a YAML file through a saver that batches writes. A chunk
 * index, a set of claimed worlds and per-owner totals are kept beside the claim map so lookups and
 * limits stay quick, and every add or remove must update them together. Claim teleports run in two
 * steps: a request waits for an accept, then the charged player must stand still through a timed
 * warmup checked by a repeating task.
 */
package com.evlevo.economyx.claim;

import com.evlevo.economyx.config.PluginConfigManager;
import com.evlevo.economyx.util.DebouncedYamlSaver;
import com.evlevo.economyx.wallet.WalletManager;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class ClaimManager {

	/**
	 * Delay handed to the saver, in server ticks; at the standard 20 ticks per second this is 10
	 * seconds.
	 */
	private static final long SAVE_DELAY_TICKS = 200L;

	private final JavaPlugin plugin;
	private final PluginConfigManager configs;
	private final WalletManager walletManager;
	private final ClaimHighlightManager highlightManager;
	private final File claimsFile;

	/**
	 * Every claim by id; the source for saving and for the scans in getClaims, findConflicts and
	 * getKnownOwnerIds.
	 */
	private final Map<UUID, ClaimArea> claims = new ConcurrentHashMap<>();
	/**
	 * Each player's unfinished corner selection, created on first use and reused after a claim is
	 * made or cancelled.
	 */
	private final Map<UUID, ClaimSelection> selections = new ConcurrentHashMap<>();
	/**
	 * Trusted player ids per claim id; an entry may be missing, which isTrusted and
	 * getTrustedCount treat as nobody trusted.
	 */
	private final Map<UUID, Set<UUID>> trustedByClaim = new ConcurrentHashMap<>();

	// Chunk index: worldName:chunkX:chunkZ -> claims overlapping this chunk.
	private final Map<String, List<ClaimArea>> chunkIndex = new ConcurrentHashMap<>();

	// Per-player aggregate stats for quick display.
	private final Map<UUID, Long> claimedBlocksByOwner = new ConcurrentHashMap<>();
	/**
	 * Totals kept by addOwnerStats and removeOwnerStats, so countClaims answers without scanning
	 * all claims; an owner with nothing left has no entry.
	 */
	private final Map<UUID, Integer> claimCountByOwner = new ConcurrentHashMap<>();

	// Worlds containing at least one claim, for fast lookup rejection.
	private final Set<String> worldsWithClaims = ConcurrentHashMap.newKeySet();

	/**
	 * Player id to the claim id they asked to teleport to, waiting for /claim tp accept.
	 */
	private final Map<UUID, UUID> pendingListTeleports = new ConcurrentHashMap<>();
	/**
	 * Accepted teleports that are already charged and counting down; the entry carries the
	 * starting block and the cost to refund.
	 */
	private final Map<UUID, ListTeleportWarmup> listTeleportWarmups = new ConcurrentHashMap<>();

	/**
	 * Repeating task that drives the warmups; it is null whenever no warmup is running.
	 */
	private BukkitTask listTeleportTask;

	private final DebouncedYamlSaver saver;

	// Claim listing check for unclaim guard.
	private Predicate<UUID> listedClaimChecker;

	/**
	 * Snapshot of an accepted teleport: the block the player stood on when accepting, the amount
	 * charged (zero when free) and the wall-clock time the warmup ends.
	 */
	private record ListTeleportWarmup(UUID claimId, String world, int blockX, int blockY, int blockZ,
			BigDecimal cost, long endsAtMillis) {
	}

	public ClaimManager(JavaPlugin plugin, PluginConfigManager configs, WalletManager walletManager,
			ClaimHighlightManager highlightManager) {
		this.plugin = plugin;
		this.configs = configs;
		this.walletManager = walletManager;
		this.highlightManager = highlightManager;
		this.claimsFile = new File(plugin.getDataFolder(), "claims.yml");
		// Hands writeToDisk to the saver, so save() only marks the data as changed and the real
		// write happens later or on flushSave.
		this.saver = new DebouncedYamlSaver(plugin, this::writeToDisk, SAVE_DELAY_TICKS);
	}

	/**
	 * Rebuilds all in-memory claim state from the file, clearing the derived indexes first so
	 * reloading does not add owner totals twice.
	 */
	public void load() {
		claims.clear();
		trustedByClaim.clear();
		chunkIndex.clear();
		claimedBlocksByOwner.clear();
		claimCountByOwner.clear();
		worldsWithClaims.clear();

		// A missing file or a missing claims section leaves the manager empty rather than failing.
		if (!claimsFile.exists()) {
			return;
		}

		FileConfiguration configuration = YamlConfiguration.loadConfiguration(claimsFile);
		ConfigurationSection claimsSection = configuration.getConfigurationSection("claims");

		if (claimsSection == null) {
			return;
		}

		for (String key : claimsSection.getKeys(false)) {
			try {
				// A malformed id key or owner id throws IllegalArgumentException, so only that
				// entry is skipped and logged.
				UUID id = UUID.fromString(key);
				ConfigurationSection section = claimsSection.getConfigurationSection(key);

				if (section == null) {
					continue;
				}

				ClaimArea area = new ClaimArea(
						id,
						section.getString("world"),
						section.getInt("min-x"),
						section.getInt("min-y"),
						section.getInt("min-z"),
						section.getInt("max-x"),
						section.getInt("max-y"),
						section.getInt("max-z"),
						UUID.fromString(section.getString("owner")),
						section.getString("name", ""));

				claims.put(id, area);
				trustedByClaim.put(id, loadTrustedPlayers(section));
				// indexClaim also adds the claim to the owner totals and the world set, so each
				// loaded claim must be indexed exactly once.
				indexClaim(area);
			} catch (IllegalArgumentException exception) {
				plugin.getLogger().warning("Skipping invalid claim entry: " + key);
			}
		}
	}

	public void save() {
		saver.markDirty();
	}

	public void flushSave() {
		saver.flushSync();
	}

	private void writeToDisk() {
		// Writes from copies of the two maps so claims added or removed while the file is built do
		// not change what is being iterated.
		Map<UUID, ClaimArea> snapshot = Map.copyOf(claims);
		Map<UUID, Set<UUID>> trustedSnapshot = Map.copyOf(trustedByClaim);

		FileConfiguration configuration = new YamlConfiguration();

		for (ClaimArea area : snapshot.values()) {
			String path = "claims." + area.id();
			configuration.set(path + ".world", area.world());
			configuration.set(path + ".min-x", area.minX());
			configuration.set(path + ".min-y", area.minY());
			configuration.set(path + ".min-z", area.minZ());
			configuration.set(path + ".max-x", area.maxX());
			configuration.set(path + ".max-y", area.maxY());
			configuration.set(path + ".max-z", area.maxZ());
			configuration.set(path + ".owner", area.owner().toString());

			if (area.name() != null && !area.name().isBlank()) {
				configuration.set(path + ".name", area.name());
			}

			Set<UUID> trusted = trustedSnapshot.getOrDefault(area.id(), Set.of());
			// Sorted so the same trust list is written in the same order each time.
			List<String> trustedIds = trusted.stream()
					.map(UUID::toString)
					.sorted()
					.toList();

			configuration.set(path + ".trusted", trustedIds);
		}

		try {
			// An I/O failure is only logged; the in-memory claims stay as they are.
			configuration.save(claimsFile);
		} catch (IOException exception) {
			plugin.getLogger().severe("Failed to save claims: " + exception.getMessage());
		}
	}

	public boolean hasClaims() {
		return !claims.isEmpty();
	}

	public boolean hasClaimsInWorld(String worldName) {
		return worldsWithClaims.contains(worldName);
	}

	public String setPos1(Player player) {
		// Positions can be set in any order, but setPos2 requires pos1 first.
		ClaimSelection selection = selections.computeIfAbsent(player.getUniqueId(), ignored -> new ClaimSelection());
		selection.setPos1(player.getLocation());

		// With only pos1 set, the preview is a one-block area at that spot, because
		// previewFromSelection uses pos1 for both corners.
		ClaimArea preview = previewFromSelection(selection);

		if (preview != null) {
			highlightManager.showSelectionPreview(player, preview, player.getLocation(), null);
		}

		String message = "Position 1 set to " + formatLocation(player.getLocation()) + ".";

		if (preview != null) {
			// Conflicts are only reported here as a warning; create repeats the check and refuses.
			List<ClaimArea> conflicts = findConflicts(preview, player.getUniqueId());

			if (!conflicts.isEmpty()) {
				message += " " + formatConflictWarning(conflicts, player.getUniqueId());
			}
		}

		return message;
	}

	public String setPos2(Player player) {
		ClaimSelection selection = selections.computeIfAbsent(player.getUniqueId(), ignored -> new ClaimSelection());

		if (selection.getPos1() == null) {
			return "Set position 1 first with /claim pos1.";
		}

		selection.setPos2(player.getLocation());

		ClaimArea preview = previewFromSelection(selection);

		// A null preview here means the two corners are in different worlds, since pos1 is known
		// to be set.
		if (preview == null) {
			return "Both positions must be in the same world.";
		}

		highlightManager.showSelectionPreview(player, preview, selection.getPos1(), player.getLocation());

		String message = "Position 2 set to " + formatLocation(player.getLocation()) + ".";
		List<ClaimArea> conflicts = findConflicts(preview, player.getUniqueId());

		if (!conflicts.isEmpty()) {
			message += " " + formatConflictWarning(conflicts, player.getUniqueId());
		}

		return message;
	}

	/**
	 * Checks run in a fixed order so nothing is charged until every rule passes: name, duplicate
	 * name, full selection, same world, conflicts, size, claim count, then balance.
	 */
	public String create(Player player, String rawName) {
		String nameError = validateClaimName(rawName);

		if (nameError != null) {
			return nameError;
		}

		String name = rawName.trim();

		// Duplicate names are matched ignoring case, so "Farm" and "farm" cannot both belong to
		// one player.
		if (hasClaimName(player.getUniqueId(), name)) {
			return "You already have a claim named \"" + name + "\".";
		}

		ClaimSelection selection = selections.get(player.getUniqueId());

		if (selection == null || !selection.isComplete()) {
			return "Set both positions first with /claim pos1 and /claim pos2.";
		}

		Location pos1 = selection.getPos1();
		Location pos2 = selection.getPos2();

		if (pos1.getWorld() == null || pos2.getWorld() == null) {
			return "Invalid selection.";
		}

		if (!pos1.getWorld().equals(pos2.getWorld())) {
			return "Both positions must be in the same world.";
		}

		ClaimArea area = ClaimArea.create(pos1.getWorld().getName(), pos1, pos2, player.getUniqueId(), name);

		List<ClaimArea> conflicts = findConflicts(area, player.getUniqueId());

		if (!conflicts.isEmpty()) {
			return "You cannot claim here. " + formatConflictWarning(conflicts, player.getUniqueId());
		}

		// Volume limit from config, 10000 by default; a 20 by 20 by 25 box is exactly 10000 and
		// still passes.
		long maxAreaBlocks = configs.claims().getLong("max-area-blocks", 10000);

		if (area.volume() > maxAreaBlocks) {
			return "Claim area is too large (" + area.volume() + " blocks). Maximum is " + maxAreaBlocks + ".";
		}

		if (area.volume() < 1) {
			return "Claim area must be at least 1 block.";
		}

		int maxClaims = configs.claims().getInt("max-per-player", 10);
		// Uses the cached count, so the check is the same whether claims came from load or from
		// create.
		if (countClaims(player.getUniqueId()) >= maxClaims) {
			return "You have reached the maximum of " + maxClaims + " claims.";
		}

		BigDecimal cost = getClaimCost();

		// A zero or negative configured cost skips the wallet entirely.
		if (cost.compareTo(BigDecimal.ZERO) > 0) {
			BigDecimal balance = walletManager.getBalance(player.getUniqueId());
			if (balance.compareTo(cost) < 0) {
				return "You need " + walletManager.formatBalance(cost) + " to claim this area.";
			}
			walletManager.removeBalance(player.getUniqueId(), cost);
		}

		claims.put(area.id(), area);
		// Claim goes into the map before indexing; the same pair of steps is used in load.
		indexClaim(area);
		selection.clear();
		highlightManager.clearSelectionPreview(player);
		save();

		if (cost.compareTo(BigDecimal.ZERO) > 0) {
			return "Claimed \"" + area.displayName() + "\" for " + walletManager.formatBalance(cost) + ".";
		}

		return "Claimed \"" + area.displayName() + "\".";
	}

	public String cancel(Player player) {
		ClaimSelection selection = selections.get(player.getUniqueId());

		// Reports no selection when neither corner is set, even if a selection object exists from
		// an earlier claim.
		if (selection == null || (selection.getPos1() == null && selection.getPos2() == null)) {
			return "You do not have a claim selection in progress.";
		}

		selection.clear();
		highlightManager.clearSelectionPreview(player);
		return "Claim selection cancelled.";
	}

	/**
	 * Acts on the claim under the player's feet; the owner or any operator may remove it.
	 */
	public String unclaim(Player player) {
		ClaimArea area = getClaimAt(player.getLocation());

		if (area == null) {
			return "You are not standing in a claimed area.";
		}

		if (!area.owner().equals(player.getUniqueId()) && !player.isOp()) {
			return "You do not own this area.";
		}

		// The auction check is skipped entirely when no checker has been registered.
		if (listedClaimChecker != null && listedClaimChecker.test(area.id())) {
			return "You cannot unclaim land that is listed on the auction.";
		}

		// Removing from the map before unindexClaim matters: unindexClaim drops the world from
		// worldsWithClaims only when no remaining claim is in it.
		claims.remove(area.id());
		unindexClaim(area);
		trustedByClaim.remove(area.id());
		save();

		return "Unclaimed \"" + area.displayName() + "\".";
	}

	/**
	 * Only the owner can add trust here; unlike unclaim, operators get no exception.
	 */
	public String trustPlayer(Player player, UUID targetId) {
		ClaimArea area = getClaimAt(player.getLocation());

		if (area == null) {
			return "You must be standing in a claimed area to trust a player.";
		}

		if (!area.owner().equals(player.getUniqueId())) {
			return "You do not own this area.";
		}

		if (targetId.equals(player.getUniqueId())) {
			return "You cannot trust yourself.";
		}

		// Creates a concurrent set for a claim that had no trust entry yet.
		Set<UUID> trusted = trustedByClaim.computeIfAbsent(area.id(), ignored -> ConcurrentHashMap.newKeySet());

		if (trusted.contains(targetId)) {
			// The offline-player lookup can give no name, so the UUID text is shown instead.
			String targetName = Bukkit.getOfflinePlayer(targetId).getName();
			if (targetName == null) {
				targetName = targetId.toString();
			}
			return targetName + " already has access to this claim.";
		}

		trusted.add(targetId);
		save();

		String targetName = Bukkit.getOfflinePlayer(targetId).getName();
		if (targetName == null) {
			targetName = targetId.toString();
		}

		return "Trusted " + targetName + " on claim \"" + area.displayName() + "\".";
	}

	public String info(Location location) {
		ClaimArea area = getClaimAt(location);

		if (area == null) {
			return "This location is not claimed.";
		}

		String ownerName = Bukkit.getOfflinePlayer(area.owner()).getName();
		if (ownerName == null) {
			ownerName = area.owner().toString();
		}

		return "\"" + area.displayName() + "\" is owned by " + ownerName + ".";
	}

	/**
	 * Supplied by whatever tracks auction listings; until set, no claim counts as listed.
	 */
	public void setListedClaimChecker(Predicate<UUID> listedClaimChecker) {
		this.listedClaimChecker = listedClaimChecker;
	}

	public ClaimArea getClaimById(UUID claimId) {
		return claims.get(claimId);
	}

	/**
	 * Builds a new ClaimArea with the same bounds, id and name but the new owner, then swaps it in
	 * everywhere the old object is referenced.
	 */
	public boolean transferOwnership(UUID claimId, UUID newOwner) {
		ClaimArea area = claims.get(claimId);

		if (area == null) {
			return false;
		}

		ClaimArea updated = new ClaimArea(
				area.id(),
				area.world(),
				area.minX(),
				area.minY(),
				area.minZ(),
				area.maxX(),
				area.maxY(),
				area.maxZ(),
				newOwner,
				area.name());

		claims.put(claimId, updated);

		// Keep the chunk index pointing at the updated claim.
		for (List<ClaimArea> bucket : chunkIndex.values()) {
			// Each chunk bucket holds claim objects directly, so the old object would still be
			// found by getClaimAt without this swap.
			bucket.replaceAll(candidate -> candidate.id().equals(claimId) ? updated : candidate);
		}

		// Update owner stats (same volume, different owner).
		transferOwnerStats(area.owner(), newOwner, area.volume());

		// Clear trusted players for the new owner.
		trustedByClaim.remove(claimId);

		save();
		return true;
	}

	/**
	 * Scans every claim, so its cost grows with the total number of claims; the returned list is a
	 * new one each call.
	 */
	public List<ClaimArea> getClaims(UUID playerId) {
		List<ClaimArea> owned = new ArrayList<>();

		for (ClaimArea area : claims.values()) {
			if (area.owner().equals(playerId)) {
				owned.add(area);
			}
		}

		return owned;
	}

	public int countClaims(UUID playerId) {
		return claimCountByOwner.getOrDefault(playerId, 0);
	}

	public long getTotalClaimedBlocks(UUID playerId) {
		return claimedBlocksByOwner.getOrDefault(playerId, 0L);
	}

	/**
	 * Collected from the claim map, so it holds only owners who still have at least one claim.
	 */
	public Set<UUID> getKnownOwnerIds() {
		Set<UUID> owners = new HashSet<>();

		for (ClaimArea area : claims.values()) {
			owners.add(area.owner());
		}

		return owners;
	}

	public void highlightClaims(Player player, List<ClaimArea> claims) {
		if (!claims.isEmpty()) {
			highlightManager.showClaims(player, claims);
		}
	}

	/**
	 * Cheap rejections come first: no world, no claims at all, no claim in this world, then no
	 * claim touching this chunk.
	 */
	public ClaimArea getClaimAt(Location location) {
		if (location.getWorld() == null || claims.isEmpty()) {
			return null;
		}

		String worldName = location.getWorld().getName();
		if (!worldsWithClaims.contains(worldName)) {
			return null;
		}

		int blockX = location.getBlockX();
		int blockY = location.getBlockY();
		int blockZ = location.getBlockZ();

		// Shifting by 4 is floor division by 16, so block x 17 gives chunk 1 and block x -1 gives
		// chunk -1, matching how indexClaim filled the keys.
		List<ClaimArea> candidates = chunkIndex.get(chunkKey(worldName, blockX >> 4, blockZ >> 4));

		if (candidates == null) {
			return null;
		}

		// Returns the first claim in the bucket that contains the block; create's overlap check
		// keeps one player's own claims from overlapping.
		for (ClaimArea area : candidates) {
			if (area.contains(blockX, blockY, blockZ)) {
				return area;
			}
		}

		return null;
	}

	/**
	 * Unclaimed land is always buildable; otherwise the owner, an operator or a trusted player may
	 * build.
	 */
	public boolean canBuild(UUID playerId, Location location, boolean isOp) {
		ClaimArea area = getClaimAt(location);

		if (area == null) {
			return true;
		}

		if (area.owner().equals(playerId) || isOp) {
			return true;
		}

		return isTrusted(area.id(), playerId);
	}

	public boolean isTrusted(UUID claimId, UUID playerId) {
		Set<UUID> trusted = trustedByClaim.get(claimId);
		return trusted != null && trusted.contains(playerId);
	}

	public int getTrustedCount(UUID claimId) {
		Set<UUID> trusted = trustedByClaim.get(claimId);
		return trusted == null ? 0 : trusted.size();
	}

	public boolean isClaimListed(UUID claimId) {
		return listedClaimChecker != null && listedClaimChecker.test(claimId);
	}

	/**
	 * Reads the configured limit, 10 by default.
	 */
	public int getMaxClaims(Player player) {
		return configs.claims().getInt("max-per-player", 10);
	}


	public String formatListTeleportCost() {
		return formatCost(getListTeleportCost());
	}

	private String formatCost(BigDecimal cost) {
		return configs.currencySymbol() + walletManager.formatBalance(cost);
	}

	/**
	 * Only records the request; nothing is charged until acceptListTeleport, and a new request
	 * replaces an older pending one.
	 */
	public String requestListTeleport(Player player, UUID claimId) {
		ClaimArea claim = claims.get(claimId);

		if (claim == null || !claim.owner().equals(player.getUniqueId())) {
			return "That claim is no longer available.";
		}

		if (listTeleportWarmups.containsKey(player.getUniqueId())) {
			return "You already have a claim teleport in progress.";
		}

		pendingListTeleports.put(player.getUniqueId(), claimId);
		return "Teleport to \"" + claim.displayName() + "\" for " + formatListTeleportCost()
				+ "? Use /claim tp accept to confirm.";
	}

	public String requestListTeleportByName(Player player, String rawName) {
		if (rawName == null || rawName.isBlank()) {
			return "Usage: /claim tp <name>";
		}

		// Name matching ignores case, the same as the duplicate check in create.
		ClaimArea claim = findOwnedClaimByName(player.getUniqueId(), rawName.trim());
		if (claim == null) {
			return "You do not have a claim named \"" + rawName.trim() + "\".";
		}

		return requestListTeleport(player, claim.id());
	}

	public String acceptListTeleport(Player player) {
		UUID playerId = player.getUniqueId();
		// The pending entry is taken out first and put back on each failure below that the player
		// can retry, so accept can be sent again.
		UUID claimId = pendingListTeleports.remove(playerId);

		if (claimId == null) {
			return "You have no pending claim teleport.";
		}

		if (listTeleportWarmups.containsKey(playerId)) {
			pendingListTeleports.put(playerId, claimId);
			return "You already have a claim teleport in progress.";
		}

		ClaimArea claim = claims.get(claimId);

		if (claim == null || !claim.owner().equals(playerId)) {
			return "That claim is no longer available.";
		}

		// Validate world + safe spot exist before charging.
		if (Bukkit.getWorld(claim.world()) == null) {
			pendingListTeleports.put(playerId, claimId);
			return "That claim's world is not loaded.";
		}

		Location destination = getListTeleportLocation(claim, player.getLocation());

		if (destination == null) {
			pendingListTeleports.put(playerId, claimId);
			return "No safe spot was found inside that claim.";
		}

		BigDecimal cost = getListTeleportCost();

		if (cost.compareTo(BigDecimal.ZERO) > 0) {
			if (!walletManager.hasBalance(playerId, cost)) {
				pendingListTeleports.put(playerId, claimId);
				return "You need " + formatListTeleportCost() + " to teleport to that claim.";
			}

			// The cost is taken now and kept in the warmup record, so each cancel path refunds
			// exactly what was charged.
			walletManager.removeBalance(playerId, cost);
		}

		Location start = player.getLocation();

		int warmupSeconds = getListTeleportWarmupSeconds();
		listTeleportWarmups.put(playerId, new ListTeleportWarmup(
			claimId,
			start.getWorld().getName(),
			start.getBlockX(),
			start.getBlockY(),
			start.getBlockZ(),
			cost,
			System.currentTimeMillis() + warmupSeconds * 1000L));

		// Starts the shared timer only if it is not already running.
		ensureListTeleportTask();

		if (cost.compareTo(BigDecimal.ZERO) > 0) {
			return "Teleporting to \"" + claim.displayName() + "\" in " + warmupSeconds
					+ " seconds. Stand still! Charged " + formatListTeleportCost() + ".";
		}

		return "Teleporting to \"" + claim.displayName() + "\" in " + warmupSeconds + " seconds. Stand still!";
	}

	/**
	 * Drops both a waiting request and a running warmup; a running one is refunded without a
	 * message.
	 */
	public void clearPendingListTeleport(UUID playerId) {
		pendingListTeleports.remove(playerId);
		cancelListTeleportWarmup(playerId, false);
	}

	public void shutdown() {
		if (listTeleportTask != null) {
			listTeleportTask.cancel();
			listTeleportTask = null;
		}

		// Iterates over a copy of the keys because cancelListTeleportWarmup removes entries from
		// the map.
		for (UUID playerId : List.copyOf(listTeleportWarmups.keySet())) {
			cancelListTeleportWarmup(playerId, false);
		}

		pendingListTeleports.clear();
	}

	private void ensureListTeleportTask() {
		if (listTeleportTask == null) {
			// Runs every 5 ticks, starting 5 ticks from now, so at 20 ticks per second a warmup
			// can finish up to a quarter second after its end time.
			listTeleportTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickListTeleports, 5L, 5L);
		}
	}

	private void stopListTeleportTaskIfIdle() {
		if (listTeleportWarmups.isEmpty() && listTeleportTask != null) {
			listTeleportTask.cancel();
			listTeleportTask = null;
		}
	}

	/**
	 * For each warmup: refund and drop it if the player is offline or left their block, wait if
	 * time remains, otherwise teleport; the timer stops once none remain.
	 */
	private void tickListTeleports() {
		long now = System.currentTimeMillis();

		Iterator<Map.Entry<UUID, ListTeleportWarmup>> iterator = listTeleportWarmups.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry<UUID, ListTeleportWarmup> entry = iterator.next();
			UUID playerId = entry.getKey();
			ListTeleportWarmup warmup = entry.getValue();
			Player player = Bukkit.getPlayer(playerId);

			if (player == null || !player.isOnline()) {
				refundListTeleportCost(playerId, warmup.cost());
				// Removing through the iterator is supported by the concurrent map and keeps the
				// loop going over the remaining entries.
				iterator.remove();
				continue;
			}

			if (hasMovedForListTeleport(player, warmup)) {
				refundListTeleportCost(playerId, warmup.cost());
				iterator.remove();

				if (warmup.cost().compareTo(BigDecimal.ZERO) > 0) {
					player.sendMessage("Teleport cancelled because you moved. Refunded " + formatCost(warmup.cost()) + ".");
				} else {
					player.sendMessage("Teleport cancelled because you moved.");
				}

				continue;
			}

			if (now < warmup.endsAtMillis()) {
				continue;
			}

			// Removed before the teleport so the entry is gone whatever completeListTeleport
			// decides.
			iterator.remove();
			completeListTeleport(player, warmup);
		}

		stopListTeleportTaskIfIdle();
	}

	private void completeListTeleport(Player player, ListTeleportWarmup warmup) {
		// The claim may have been removed or handed over during the warmup, so ownership is
		// checked again and the charge refunded if it no longer holds.
		ClaimArea claim = claims.get(warmup.claimId());

		if (claim == null || !claim.owner().equals(player.getUniqueId())) {
			refundListTeleportCost(player.getUniqueId(), warmup.cost());
			player.sendMessage("That claim is no longer available." + refundSuffix(warmup.cost()));
			return;
		}

		if (Bukkit.getWorld(claim.world()) == null) {
			refundListTeleportCost(player.getUniqueId(), warmup.cost());
			player.sendMessage("That claim's world is not loaded." + refundSuffix(warmup.cost()));
			return;
		}

		// The spot is searched again from where the player stands now, since blocks may have
		// changed during the warmup.
		Location destination = getListTeleportLocation(claim, player.getLocation());

		if (destination == null) {
			refundListTeleportCost(player.getUniqueId(), warmup.cost());
			player.sendMessage("No safe spot was found inside that claim." + refundSuffix(warmup.cost()));
			return;
		}

		player.teleport(destination);

		if (warmup.cost().compareTo(BigDecimal.ZERO) > 0) {
			player.sendMessage("Teleported to \"" + claim.displayName() + "\". Charged "
					+ formatCost(warmup.cost()) + ".");
		} else {
			player.sendMessage("Teleported to \"" + claim.displayName() + "\".");
		}
	}

	/**
	 * Stops the timer even when no warmup was found, so a stray running task is cleaned up.
	 */
	private void cancelListTeleportWarmup(UUID playerId, boolean notifyRefund) {
		ListTeleportWarmup warmup = listTeleportWarmups.remove(playerId);

		if (warmup == null) {
			stopListTeleportTaskIfIdle();
			return;
		}

		refundListTeleportCost(playerId, warmup.cost());
		stopListTeleportTaskIfIdle();

		if (notifyRefund) {
			Player player = Bukkit.getPlayer(playerId);
			if (player != null) {
				player.sendMessage("Claim teleport cancelled." + refundSuffix(warmup.cost()));
			}
		}
	}

	/**
	 * Zero or negative costs were never charged, so nothing is returned for them.
	 */
	private void refundListTeleportCost(UUID playerId, BigDecimal cost) {
		if (cost.compareTo(BigDecimal.ZERO) > 0) {
			walletManager.addBalance(playerId, cost);
		}
	}

	private String refundSuffix(BigDecimal cost) {
		if (cost.compareTo(BigDecimal.ZERO) <= 0) {
			return "";
		}

		return " Refunded " + formatCost(cost) + ".";
	}

	/**
	 * Compares block coordinates only, so turning the head or stepping within the same block does
	 * not cancel; a change of world does.
	 */
	private static boolean hasMovedForListTeleport(Player player, ListTeleportWarmup warmup) {
		Location location = player.getLocation();

		if (location.getWorld() == null) {
			return true;
		}

		return !location.getWorld().getName().equals(warmup.world())
				|| location.getBlockX() != warmup.blockX()
				|| location.getBlockY() != warmup.blockY()
				|| location.getBlockZ() != warmup.blockZ();
	}

	private int getListTeleportWarmupSeconds() {
		// Never less than 1 second, even if config gives 0 or a negative value.
		return Math.max(1, configs.claims().getInt("list-teleport.warmup-seconds", 5));
	}

	private BigDecimal getListTeleportCost() {
		String raw = configs.claims().getString("list-teleport.cost", "50.00");

		try {
			// An unparsable cost falls back to the default 50.00 rather than making teleports
			// free.
			return WalletManager.parseAmount(raw);
		} catch (NumberFormatException exception) {
			return WalletManager.parseAmount("50.00");
		}
	}

	/**
	 * Returns a block centre inside the claim where the player can stand, or null if every column
	 * fails.
	 */
	private Location getListTeleportLocation(ClaimArea claim, Location reference) {
		World world = Bukkit.getWorld(claim.world());

		if (world == null) {
			return null;
		}

		// Spiral outward from the player's x/z, clamped to the claim bounds,
		// looking for any column inside the claim with a safe 2-block-tall stand.
		int anchorX = clamp(reference.getBlockX(), claim.minX(), claim.maxX());
		// The anchor is the player's x/z pulled into the claim, so a player outside starts from
		// the nearest edge column.
		int anchorZ = clamp(reference.getBlockZ(), claim.minZ(), claim.maxZ());
		// The largest side length of the claim; from a corner anchor that radius is enough for the
		// rings to reach every column.
		int maxRadius = Math.max(claim.maxX() - claim.minX(), claim.maxZ() - claim.minZ());

		for (int radius = 0; radius <= maxRadius; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					// Keeps only the outer ring of each square, so radius 1 visits the 8 columns
					// around the anchor and radius 0 only the anchor itself.
					if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
						continue;
					}

					int x = anchorX + dx;
					int z = anchorZ + dz;

					// Ring columns that fall outside the claim's x or z bounds are skipped.
					if (x < claim.minX() || x > claim.maxX() || z < claim.minZ() || z > claim.maxZ()) {
						continue;
					}

					Location safe = findSafeColumn(world, claim, x, z);

					if (safe != null) {
						return safe;
					}
				}
			}
		}

		return null;
	}

	private Location findSafeColumn(World world, ClaimArea claim, int x, int z) {
		// Feet block must be inside the claim; search downward from the top.
		int highestFeet = Math.min(claim.maxY() - 1, world.getMaxHeight() - 2);
		// Lowest feet level keeps the block below the feet within the world floor; at minY the
		// ground block itself may be just under the claim.
		int lowestFeet = Math.max(claim.minY(), world.getMinHeight() + 1);

		for (int y = highestFeet; y >= lowestFeet; y--) {
			if (!claim.contains(x, y, z) || !claim.contains(x, y + 1, z)) {
				continue;
			}

			if (isSafeStand(world, x, y, z)) {
				// Centres the player in the block so they do not clip into neighbouring blocks.
				return new Location(world, x + 0.5, y, z + 0.5);
			}
		}

		return null;
	}

	/**
	 * A stand needs solid, harmless ground, plus feet and head blocks a player can pass through.
	 */
	private static boolean isSafeStand(World world, int x, int y, int z) {
		Material below = world.getBlockAt(x, y - 1, z).getType();
		Material feet = world.getBlockAt(x, y, z).getType();
		Material head = world.getBlockAt(x, y + 1, z).getType();

		return isSafeGround(below) && isPassableForPlayer(feet) && isPassableForPlayer(head);
	}

	/**
	 * Solid blocks that still hurt or are on the dangerous list are rejected, and honey blocks are
	 * rejected too.
	 */
	private static boolean isSafeGround(Material material) {
		if (!material.isSolid() || isDangerous(material)) {
			return false;
		}

		if (material == Material.HONEY_BLOCK) {
			return false;
		}

		return true;
	}

	/**
	 * Solid blocks, water, lava and plants that always sit in water are not passable, so a player
	 * is never placed inside them.
	 */
	private static boolean isPassableForPlayer(Material material) {
		if (material.isSolid() || isLiquid(material) || isDangerous(material)) {
			return false;
		}

		return true;
	}

	private static boolean isLiquid(Material material) {
		return material == Material.WATER
				|| material == Material.LAVA
				|| material == Material.BUBBLE_COLUMN
				|| material == Material.KELP
				|| material == Material.KELP_PLANT
				|| material == Material.SEAGRASS
				|| material == Material.TALL_SEAGRASS;
	}

	/**
	 * Blocks that damage, slow or trap a player standing in or on them.
	 */
	private static boolean isDangerous(Material material) {
		return material == Material.LAVA
				|| material == Material.FIRE
				|| material == Material.SOUL_FIRE
				|| material == Material.MAGMA_BLOCK
				|| material == Material.CACTUS
				|| material == Material.SWEET_BERRY_BUSH
				|| material == Material.WITHER_ROSE
				|| material == Material.CAMPFIRE
				|| material == Material.SOUL_CAMPFIRE
				|| material == Material.POWDER_SNOW;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(value, max));
	}

	/**
	 * Bad ids are logged and skipped one by one, so one bad entry does not drop the whole trust
	 * list.
	 */
	private Set<UUID> loadTrustedPlayers(ConfigurationSection section) {
		List<String> trustedIds = section.getStringList("trusted");

		if (trustedIds.isEmpty()) {
			return ConcurrentHashMap.newKeySet();
		}

		Set<UUID> trusted = ConcurrentHashMap.newKeySet();

		for (String trustedId : trustedIds) {
			try {
				trusted.add(UUID.fromString(trustedId));
			} catch (IllegalArgumentException exception) {
				plugin.getLogger().warning("Skipping invalid trusted player id: " + trustedId);
			}
		}

		return trusted;
	}

	/**
	 * A missing or unparsable cost makes claiming free rather than blocked.
	 */
	private BigDecimal getClaimCost() {
		String raw = configs.claims().getString("cost", "0");

		try {
			return WalletManager.parseAmount(raw);
		} catch (NumberFormatException exception) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Builds an unsaved area for preview and conflict checks; its random owner id is never
	 * compared, because callers pass the player's own id to findConflicts.
	 */
	private ClaimArea previewFromSelection(ClaimSelection selection) {
		Location pos1 = selection.getPos1();

		if (pos1 == null || pos1.getWorld() == null) {
			return null;
		}

		Location pos2 = selection.getPos2();

		if (pos2 == null) {
			pos2 = pos1;
		}

		if (pos2.getWorld() == null || !pos1.getWorld().equals(pos2.getWorld())) {
			return null;
		}

		return ClaimArea.create(pos1.getWorld().getName(), pos1, pos2, UUID.randomUUID());
	}

	/**
	 * The player's own claims conflict only on real overlap; other players' claims conflict when
	 * the candidate comes within nearby-distance blocks of them, 16 by default.
	 */
	private List<ClaimArea> findConflicts(ClaimArea candidate, UUID playerId) {
		int nearbyDistance = configs.claims().getInt("nearby-distance", 16);
		List<ClaimArea> conflicts = new ArrayList<>();

		for (ClaimArea existing : claims.values()) {
			if (existing.owner().equals(playerId)) {
				if (candidate.overlaps(existing)) {
					conflicts.add(existing);
				}

				continue;
			}

			if (candidate.overlaps(existing.withExpansion(nearbyDistance))) {
				conflicts.add(existing);
			}
		}

		return conflicts;
	}

	private String formatConflictWarning(List<ClaimArea> conflicts, UUID playerId) {
		// An overlap with the player's own land takes priority over messages about nearby land.
		boolean ownOverlap = conflicts.stream().anyMatch(claim -> claim.owner().equals(playerId));

		if (ownOverlap) {
			return "This selection overlaps one of your existing claims.";
		}

		// Names only the first other owner found; the claim map's order decides which one that is.
		ClaimArea first = conflicts.getFirst();
		String ownerName = Bukkit.getOfflinePlayer(first.owner()).getName();

		if (ownerName == null) {
			ownerName = first.owner().toString();
		}

		if (conflicts.size() == 1) {
			return "Too close to land owned by " + ownerName + ".";
		}

		return "Too close to " + conflicts.size() + " existing claims (including land owned by " + ownerName + ").";
	}

	private static String formatLocation(Location location) {
		return location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
	}

	private boolean hasClaimName(UUID playerId, String name) {
		return findOwnedClaimByName(playerId, name) != null;
	}

	/**
	 * Matches ignoring case and skips claims with no name.
	 */
	private ClaimArea findOwnedClaimByName(UUID playerId, String name) {
		for (ClaimArea claim : getClaims(playerId)) {
			if (claim.name() != null && claim.name().equalsIgnoreCase(name)) {
				return claim;
			}
		}

		return null;
	}

	/**
	 * Adds the claim to the world set, the owner totals and every chunk bucket its x/z range
	 * touches; unindexClaim undoes each of these.
	 */
	private void indexClaim(ClaimArea area) {
		worldsWithClaims.add(area.world());
		addOwnerStats(area.owner(), area.volume());

		// Chunk range from the inclusive block bounds; a claim from x 10 to x 40 covers chunks 0,
		// 1 and 2.
		int minChunkX = area.minX() >> 4;
		int maxChunkX = area.maxX() >> 4;
		int minChunkZ = area.minZ() >> 4;
		int maxChunkZ = area.maxZ() >> 4;

		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				String key = chunkKey(area.world(), chunkX, chunkZ);
				chunkIndex.computeIfAbsent(key, ignored -> new ArrayList<>()).add(area);
			}
		}
	}

	private void unindexClaim(ClaimArea area) {
		removeOwnerStats(area.owner(), area.volume());

		int minChunkX = area.minX() >> 4;
		int maxChunkX = area.maxX() >> 4;
		int minChunkZ = area.minZ() >> 4;
		int maxChunkZ = area.maxZ() >> 4;

		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				String key = chunkKey(area.world(), chunkX, chunkZ);
				List<ClaimArea> bucket = chunkIndex.get(key);

				if (bucket != null) {
					// Matched by id rather than by object, so a claim replaced in
					// transferOwnership is still removed.
					bucket.removeIf(candidate -> candidate.id().equals(area.id()));

					if (bucket.isEmpty()) {
						// Empty buckets are dropped so getClaimAt's null check can reject the
						// chunk right away.
						chunkIndex.remove(key);
					}
				}
			}
		}

		// Recheck world presence after removal.
		if (claims.values().stream().noneMatch(candidate -> candidate.world().equals(area.world()))) {
			worldsWithClaims.remove(area.world());
		}
	}

	private void addOwnerStats(UUID ownerId, long volume) {
		claimedBlocksByOwner.merge(ownerId, volume, Long::sum);
		claimCountByOwner.merge(ownerId, 1, Integer::sum);
	}

	private void removeOwnerStats(UUID ownerId, long volume) {
		claimedBlocksByOwner.computeIfPresent(ownerId, (id, total) -> {
			long updated = total - volume;
			// Returning null removes the entry, so countClaims and getTotalClaimedBlocks fall back
			// to 0.
			return updated <= 0 ? null : updated;
		});

		claimCountByOwner.computeIfPresent(ownerId, (id, count) -> {
			int updated = count - 1;
			return updated <= 0 ? null : updated;
		});
	}

	/**
	 * Used when a claim changes hands: the volume and one claim count move from the old owner's
	 * totals to the new owner's.
	 */
	private void transferOwnerStats(UUID oldOwner, UUID newOwner, long volume) {
		removeOwnerStats(oldOwner, volume);
		addOwnerStats(newOwner, volume);
	}

	/**
	 * The key format used by both indexClaim and getClaimAt; a change here must keep them
	 * matching.
	 */
	private static String chunkKey(String world, int chunkX, int chunkZ) {
		return world + ":" + chunkX + ":" + chunkZ;
	}

	private String validateClaimName(String rawName) {
		if (rawName == null || rawName.isBlank()) {
			return "Claim name cannot be empty.";
		}

		String name = rawName.trim();
		// Length is measured after trimming, so "  Farm  " counts as 4 characters against the
		// default 32 limit.
		int maxLength = configs.claims().getInt("max-name-length", 32);

		if (name.length() > maxLength) {
			return "Claim name cannot be longer than " + maxLength + " characters.";
		}

		// The whole trimmed name must use only letters, digits, spaces, underscores, apostrophes
		// and hyphens.
		if (!name.matches("[a-zA-Z0-9 _'-]+")) {
			return "Claim name can only use letters, numbers, spaces, underscores, apostrophes, and hyphens.";
		}

		return null;
	}
}
