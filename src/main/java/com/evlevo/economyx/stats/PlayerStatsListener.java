/*
 * Forwards each player join and quit event to PlayerStatsManager, which opens a playtime session
 * on join and adds the elapsed session time to the stored playtime on quit.
 */
package com.evlevo.economyx.stats;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerStatsListener implements Listener {

    private final PlayerStatsManager playerStatsManager;

    public PlayerStatsListener(PlayerStatsManager playerStatsManager) {
        this.playerStatsManager = playerStatsManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        playerStatsManager.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        playerStatsManager.handleQuit(event.getPlayer());
    }
}
