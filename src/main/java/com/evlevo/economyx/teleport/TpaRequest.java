/*
 * Pending teleport request: requester id, direction, and creation time in milliseconds.
 */
package com.evlevo.economyx.teleport;

import java.util.UUID;

public record TpaRequest(UUID requesterId, TpaType type, long createdAt) {
}
