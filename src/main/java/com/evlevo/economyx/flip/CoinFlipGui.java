/*
 * Fixed slot layout for a 54-slot coin flip inventory, which is six rows of nine. The info slot
 * sits at the top and the coin in the centre, with a ring of divider slots around it. Each player
 * has a mirrored heads/tails/status column, and the bet and cancel controls sit below the coin.
 * The static helpers sort a clicked slot into divider or control, and map a player to their own
 * column by comparing them with player one's id. The class holds only constants and pure functions
 * and is never instantiated.
 */
package com.evlevo.economyx.flip;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class CoinFlipGui {

    private CoinFlipGui() {
    }

    public static final int SIZE = 54;
    public static final String INVENTORY_TITLE = "Coin Flip";

    public static final int INFO_SLOT = 4;
    public static final int COIN_SLOT = 22;

    public static final int PLAYER_ONE_HEADS_SLOT = 10;
    public static final int PLAYER_ONE_TAILS_SLOT = 19;
    public static final int PLAYER_ONE_STATUS_SLOT = 28;

    public static final int PLAYER_TWO_HEADS_SLOT = 16;
    public static final int PLAYER_TWO_TAILS_SLOT = 25;
    public static final int PLAYER_TWO_STATUS_SLOT = 34;

    public static final int BET_SLOT = 40;
    public static final int CANCEL_SLOT = 49;

    public static final int[] DIVIDER_SLOTS = {3, 5, 12, 13, 14, 21, 23, 30, 31, 32};

    /**
     * Built once at class load from DIVIDER_SLOTS to give constant-time lookups on clicks.
     */
    private static final Set<Integer> DIVIDER_SLOT_SET = toSet(DIVIDER_SLOTS);

    public static boolean isDividerSlot(int slot) {
        return DIVIDER_SLOT_SET.contains(slot);
    }

    public static boolean isControlSlot(int slot) {
        return slot == PLAYER_ONE_HEADS_SLOT
                || slot == PLAYER_ONE_TAILS_SLOT
                || slot == PLAYER_ONE_STATUS_SLOT
                || slot == PLAYER_TWO_HEADS_SLOT
                || slot == PLAYER_TWO_TAILS_SLOT
                || slot == PLAYER_TWO_STATUS_SLOT
                || slot == BET_SLOT
                || slot == CANCEL_SLOT;
    }

    /**
     * Any id that is not playerOneId gets player two's slot, for example 16 here.
     */
    public static int headsSlotFor(UUID playerOneId, UUID playerId) {
        return playerOneId.equals(playerId) ? PLAYER_ONE_HEADS_SLOT : PLAYER_TWO_HEADS_SLOT;
    }

    public static int tailsSlotFor(UUID playerOneId, UUID playerId) {
        return playerOneId.equals(playerId) ? PLAYER_ONE_TAILS_SLOT : PLAYER_TWO_TAILS_SLOT;
    }

    public static int statusSlotFor(UUID playerOneId, UUID playerId) {
        return playerOneId.equals(playerId) ? PLAYER_ONE_STATUS_SLOT : PLAYER_TWO_STATUS_SLOT;
    }

    private static Set<Integer> toSet(int[] values) {
        Set<Integer> set = new HashSet<>();
        for (int value : values) {
            set.add(value);
        }
        // Set.copyOf returns an unmodifiable set.
        return Set.copyOf(set);
    }
}
