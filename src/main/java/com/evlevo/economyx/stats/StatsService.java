/*
 * Assembles PlayerProfile snapshots from the wallet, claim and stats managers, and ranks known
 * players into per-category leaderboards. getProfile serves both a single player's sidebar and
 * leaderboard building, which profiles the union of player IDs from all three managers. Each
 * category's leaderboard is cached for 30 seconds and built for at least 50 entries. The
 * formatting helpers turn playtime, land and join times into display text.
 */
package com.evlevo.economyx.stats;

import com.evlevo.economyx.claim.ClaimManager;
import com.evlevo.economyx.wallet.WalletManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class StatsService {

    /**
     * The smallest size any leaderboard is built with, so smaller requests can be served from the
     * cache.
     */
    public static final int LEADERBOARD_LIMIT = 50;
    private static final long LEADERBOARD_CACHE_MS = 30_000L;

    private final WalletManager walletManager;
    private final ClaimManager claimManager;
    private final PlayerStatsManager playerStatsManager;
    private final Map<LeaderboardCategory, CachedLeaderboard> leaderboardCache = new ConcurrentHashMap<>();

    private static final DateTimeFormatter JOIN_DATE_FORMAT =
            DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH);

    public StatsService(WalletManager walletManager, ClaimManager claimManager, PlayerStatsManager playerStatsManager) {
        this.walletManager = walletManager;
        this.claimManager = claimManager;
        this.playerStatsManager = playerStatsManager;
    }

    public PlayerProfile getProfile(UUID playerId) {
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
        // Bukkit may not know the name, so the last name stored by PlayerStatsManager is used as
        // the fallback.
        String username = offlinePlayer.getName();
        if (username == null) {
            username = playerStatsManager.getLastKnownName(playerId);
        }
        return new PlayerProfile(
                playerId,
                username,
                playerStatsManager.getPlaytimeSeconds(playerId),
                walletManager.getBalance(playerId),
                claimManager.getTotalClaimedBlocks(playerId),
                playerStatsManager.getFirstJoinMillis(playerId)
        );
    }

    public List<LeaderboardEntry> getTopEntries(LeaderboardCategory category, int limit) {
        long now = System.currentTimeMillis();
        CachedLeaderboard cached = leaderboardCache.get(category);
        // A cache hit needs an unexpired entry built for at least the requested limit: after a
        // request for 10 builds 50, a request for 20 is a hit, but one for 100 rebuilds with 100.
        if (cached != null && cached.expiresAtMillis() > now && cached.limit() >= limit) {
            return cached.entries().subList(0, Math.min(limit, cached.entries().size()));
        }

        // The returned list is cut to the requested size, while the full list built here goes into
        // the cache.
        int buildLimit = Math.max(limit, LEADERBOARD_LIMIT);
        List<LeaderboardEntry> entries = buildTopEntries(category, buildLimit);
        // The cached list covers every entry up to the requested limit, even when fewer players qualify
        leaderboardCache.put(category, new CachedLeaderboard(entries, now + LEADERBOARD_CACHE_MS, buildLimit));
        return entries.subList(0, Math.min(limit, entries.size()));
    }

    private List<LeaderboardEntry> buildTopEntries(LeaderboardCategory category, int limit) {
        // Every known player is profiled and sorted on each rebuild, which is what the 30-second
        // cache avoids repeating.
        List<PlayerProfile> profiles = getAllProfiles();
        Comparator<PlayerProfile> comparator = switch (category) {
            case BALANCE -> Comparator.comparing(PlayerProfile::balance);
            case PLAYTIME -> Comparator.comparingLong(PlayerProfile::playtimeSeconds);
            case CLAIMED_LAND -> Comparator.comparingLong(PlayerProfile::claimedLandBlocks);
            case JOIN_DATE -> Comparator.comparingLong(PlayerProfile::firstJoinMillis);
        };

        // Join date ranks the earliest first; every other category ranks the highest value first.
        if (category == LeaderboardCategory.JOIN_DATE) {
            profiles.sort(comparator);
        } else {
            profiles.sort(comparator.reversed());
        }

        List<LeaderboardEntry> entries = new ArrayList<>();
        int rank = 1;
        for (PlayerProfile profile : profiles) {
            if (rank > limit) {
                break;
            }
            // Ineligible players are skipped without using up a rank, so the ranks stay 1, 2, 3
            // with no gaps.
            if (!isEligible(profile, category)) {
                continue;
            }
            entries.add(new LeaderboardEntry(
                    rank,
                    profile.playerId(),
                    profile.username(),
                    formatCategoryValue(profile, category)
            ));
            rank++;
        }
        return entries;
    }

    public String formatPlaytime(long seconds) {
        // For 90,061 seconds: days 1, hours 3,661 / 3,600 = 1, minutes 61 / 60 = 1, giving 1d 1h
        // 1m; anything under a minute shows as 0m.
        long days = seconds / 86_400;
        long hours = (seconds % 86_400) / 3_600;
        long minutes = (seconds % 3_600) / 60;
        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }

    public String formatClaimedBlocks(long blocks) {
        // Grouping separators are fixed to US style: 1234567 becomes 1,234,567 blocks.
        return String.format(Locale.US, "%,d blocks", blocks);
    }

    public String formatJoinDate(long millis) {
        if (millis <= 0L) {
            return "Unknown";
        }
        // The pattern gives an abbreviated English month, a two-digit day and a four-digit year,
        // in the server's default time zone.
        return JOIN_DATE_FORMAT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private List<PlayerProfile> getAllProfiles() {
        // A set, so a player known to several managers is profiled only once.
        Set<UUID> playerIds = new HashSet<>();
        playerIds.addAll(walletManager.getKnownPlayerIds());
        playerIds.addAll(claimManager.getKnownOwnerIds());
        playerIds.addAll(playerStatsManager.getRecords().keySet());

        List<PlayerProfile> profiles = new ArrayList<>();
        for (UUID playerId : playerIds) {
            profiles.add(getProfile(playerId));
        }
        return profiles;
    }

    private boolean isEligible(PlayerProfile profile, LeaderboardCategory category) {
        return switch (category) {
            // Every player counts for balance, including a zero balance; the other categories need
            // a positive value.
            case BALANCE -> true;
            case PLAYTIME -> profile.playtimeSeconds() > 0L;
            case CLAIMED_LAND -> profile.claimedLandBlocks() > 0L;
            case JOIN_DATE -> profile.firstJoinMillis() > 0L;
        };
    }

    private String formatCategoryValue(PlayerProfile profile, LeaderboardCategory category) {
        return switch (category) {
            case BALANCE -> walletManager.formatBalance(profile.balance());
            case PLAYTIME -> formatPlaytime(profile.playtimeSeconds());
            case CLAIMED_LAND -> formatClaimedBlocks(profile.claimedLandBlocks());
            case JOIN_DATE -> formatJoinDate(profile.firstJoinMillis());
        };
    }

    private record CachedLeaderboard(
            List<LeaderboardEntry> entries,
            long expiresAtMillis,
            int limit
    ) {
    }
}
