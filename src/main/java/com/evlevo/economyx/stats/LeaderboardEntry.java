/*
 * One ranked leaderboard row: position, player, name and preformatted value text.
 */
package com.evlevo.economyx.stats;

import java.util.UUID;

public record LeaderboardEntry(int rank, UUID playerId, String username, String valueLabel) {
}
