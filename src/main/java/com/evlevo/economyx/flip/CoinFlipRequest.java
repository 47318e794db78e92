/*
 * Pending challenge: who sent it and when, in epoch milliseconds.
 */
package com.evlevo.economyx.flip;

import java.util.UUID;

public record CoinFlipRequest(UUID requesterId, long createdAtMillis) {
}
