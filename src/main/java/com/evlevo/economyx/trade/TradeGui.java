/*
 * Fixes the layout of the 54-slot trade chest and tells which region a raw slot belongs to. With
 * nine columns per row, player one owns columns 0 to 2 of the top three rows and player two owns
 * columns 6 to 8. The middle columns form a divider, and row 4 (slots 36 to 44) holds the
 * controls. The per-player helpers pick a side by comparing an id with player one's.
 */
package com.evlevo.economyx.trade;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class TradeGui {

    public static final int SIZE = 54;
    public static final String INVENTORY_TITLE = "Player Trade";

    public static final int[] PLAYER_ONE_SLOTS = {0, 1, 2, 9, 10, 11, 18, 19, 20};
    public static final int[] PLAYER_TWO_SLOTS = {6, 7, 8, 15, 16, 17, 24, 25, 26};
    public static final int[] DIVIDER_SLOTS = {3, 4, 5, 12, 13, 14, 21, 22, 23};

    /**
     * Slots 39 and 41, row 3 and the bottom row belong to no region.
     */
    public static final int PLAYER_ONE_MONEY_SLOT = 36;
    public static final int PLAYER_ONE_CONFIRM_SLOT = 37;
    public static final int PLAYER_ONE_STATUS_SLOT = 38;
    public static final int CANCEL_SLOT = 40;
    public static final int PLAYER_TWO_MONEY_SLOT = 42;
    public static final int PLAYER_TWO_CONFIRM_SLOT = 43;
    public static final int PLAYER_TWO_STATUS_SLOT = 44;

    /**
     * Built once when the class loads and made unmodifiable with Set.copyOf, so lookups are
     * constant time and these sets cannot be changed.
     */
    private static final Set<Integer> PLAYER_ONE_SLOT_SET = toSet(PLAYER_ONE_SLOTS);
    private static final Set<Integer> PLAYER_TWO_SLOT_SET = toSet(PLAYER_TWO_SLOTS);
    private static final Set<Integer> DIVIDER_SLOT_SET = toSet(DIVIDER_SLOTS);

    private TradeGui() {
    }

    public static boolean isPlayerOneSlot(int slot) {
        return PLAYER_ONE_SLOT_SET.contains(slot);
    }

    public static boolean isPlayerTwoSlot(int slot) {
        return PLAYER_TWO_SLOT_SET.contains(slot);
    }

    public static boolean isDividerSlot(int slot) {
        return DIVIDER_SLOT_SET.contains(slot);
    }

    public static boolean isControlSlot(int slot) {
        return slot == PLAYER_ONE_MONEY_SLOT
                || slot == PLAYER_ONE_CONFIRM_SLOT
                || slot == PLAYER_ONE_STATUS_SLOT
                || slot == CANCEL_SLOT
                || slot == PLAYER_TWO_MONEY_SLOT
                || slot == PLAYER_TWO_CONFIRM_SLOT
                || slot == PLAYER_TWO_STATUS_SLOT;
    }

    /**
     * Any id other than player one's gets player two's slots, so callers must pass a participant
     * of the session.
     */
    public static int[] slotsFor(UUID playerOneId, UUID playerId) {
        return playerOneId.equals(playerId) ? PLAYER_ONE_SLOTS : PLAYER_TWO_SLOTS;
    }

    public static int moneySlotFor(UUID playerOneId, UUID playerId) {
        return playerOneId.equals(playerId) ? PLAYER_ONE_MONEY_SLOT : PLAYER_TWO_MONEY_SLOT;
    }

    public static int confirmSlotFor(UUID playerOneId, UUID playerId) {
        return playerOneId.equals(playerId) ? PLAYER_ONE_CONFIRM_SLOT : PLAYER_TWO_CONFIRM_SLOT;
    }

    private static Set<Integer> toSet(int[] values) {
        Set<Integer> set = new HashSet<>();
        for (int value : values) {
            set.add(value);
        }
        return Set.copyOf(set);
    }
}
