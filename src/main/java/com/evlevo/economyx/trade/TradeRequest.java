/*
 * Pending trade request: the requester's id and creation time in milliseconds.
 */
package com.evlevo.economyx.trade;

import java.util.UUID;

public record TradeRequest(UUID requesterId, long createdAt) {
}
