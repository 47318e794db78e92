/*
 * Immutable snapshot of one player's stats: playtime in seconds, first join as epoch milliseconds.
 */
package com.evlevo.economyx.stats;

import java.math.BigDecimal;
import java.util.UUID;

public record PlayerProfile(
        UUID playerId,
        String username,
        long playtimeSeconds,
        BigDecimal balance,
        long claimedLandBlocks,
        long firstJoinMillis
) {}
