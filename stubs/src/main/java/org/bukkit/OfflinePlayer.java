// Stand-in for the Paper API: a player who may or may not be online.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    /** Null for a player who never joined this server. */
    String getName();

    UUID getUniqueId();

    /** Null while the player is offline. */
    Player getPlayer();

    boolean isOnline();
}
