/*
 * Feeds player damage events into CombatManager, blocks the plugin's own commands for players who
 * are in combat, and hands quitting players to CombatManager for combat-log handling. A command is
 * matched by its label after the slash, the arguments and any namespace prefix are stripped.
 */
package com.evlevo.economyx.combat;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class CombatListener implements Listener {
    private final CombatManager combatManager;

    public CombatListener(CombatManager combatManager) {
        this.combatManager = combatManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        combatManager.tagCombat(victim, event.getDamager());
    }

    /**
     * Runs at LOWEST priority so the block happens before listeners at later priorities; immune
     * players and players out of combat pass straight through.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (combatManager.isImmune(player) || !combatManager.isInCombat(player)) {
            return;
        }
        String commandLabel = extractCommandLabel(event.getMessage());
        if (!combatManager.isPluginCommand(commandLabel)) {
            return;
        }
        event.setCancelled(true);
        player.sendMessage("You cannot use EconomyX commands while in combat.");
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        combatManager.handleQuit(event.getPlayer());
    }

    /**
     * Example: "/EconomyX:Pay Bob 5" loses the slash, keeps "EconomyX:Pay" up to the first space,
     * drops the part before the colon and returns "pay".
     */
    private static String extractCommandLabel(String message) {
        String trimmed = message.startsWith("/") ? message.substring(1) : message;
        int spaceIndex = trimmed.indexOf(' ');
        String label = spaceIndex >= 0 ? trimmed.substring(0, spaceIndex) : trimmed;
        int namespaceIndex = label.indexOf(':');
        if (namespaceIndex >= 0) {
            label = label.substring(namespaceIndex + 1);
        }
        return label.toLowerCase();
    }
}
