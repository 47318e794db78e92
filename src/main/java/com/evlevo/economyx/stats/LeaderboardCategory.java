package com.evlevo.economyx.stats;

/**
 * The boards a player can browse. title names the board in menus and titles; description is the
 * line shown under it.
 */
public enum LeaderboardCategory {
    BALANCE("Balance", "Richest players"),
    PLAYTIME("Playtime", "Most time played"),
    CLAIMED_LAND("Claimed Land", "Most land claimed"),
    JOIN_DATE("Join Date", "Earliest players to join");

    private final String title;
    private final String description;

    LeaderboardCategory(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String title() {
        return title;
    }

    public String description() {
        return description;
    }
}
