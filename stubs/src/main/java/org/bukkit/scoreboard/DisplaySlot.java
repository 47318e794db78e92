// Stand-in for the Paper API: where a client shows an objective.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR,
    PLAYER_LIST,
    BELOW_NAME
}
