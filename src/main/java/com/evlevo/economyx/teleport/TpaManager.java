/*
 * Tracks pending teleport requests between players and carries them out on acceptance. Each
 * request is stored twice: incomingRequests maps the target to the request, and outgoingTargets
 * maps the requester back to the target. Accept, deny, cancel, handleQuit and expiry each clear
 * both entries together. Expiry is lazy: no timer runs, and a request older than the configured
 * timeout is only discarded when a later call reads it.
 */
package com.evlevo.economyx.teleport;

import com.evlevo.economyx.config.PluginConfigManager;
import com.evlevo.economyx.util.EffectSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class TpaManager {
    private final JavaPlugin plugin;
    private final PluginConfigManager configs;
    private final EffectSounds sounds;
    /**
     * Keyed by the target's id, so a target holds at most one pending request at a time.
     */
    private final Map<UUID, TpaRequest> incomingRequests = new HashMap<>();
    /**
     * Reverse index of incomingRequests, keyed by requester, which lets cancel and handleQuit
     * reach the request from the requester's side.
     */
    private final Map<UUID, UUID> outgoingTargets = new HashMap<>();

    public TpaManager(JavaPlugin plugin, PluginConfigManager configs, EffectSounds sounds) {
        this.plugin = plugin;
        this.configs = configs;
        this.sounds = sounds;
    }

    /**
     * Checks run in this order: self-requests are refused, stale entries are purged, then a
     * requester with any outgoing request is refused, and so is a target with any pending request.
     * For example, if C already asked B, a request from A to B is refused even though A has
     * nothing outstanding.
     */
    public void requestTeleport(Player requester, Player target, TpaType type) {
        if (requester.equals(target)) {
            requester.sendMessage("You cannot send a teleport request to yourself.");
            return;
        }

        // An expired request to the target is dropped first so it cannot trigger the
        // pending-request refusal below. If that request came from this requester, clearIncoming
        // also frees the requester's outgoing entry.
        if (isExpired(incomingRequests.get(target.getUniqueId()))) {
            clearIncoming(target.getUniqueId());
        }
        // The same goes for the requester's own stale request to another target.
        UUID previousTarget = outgoingTargets.get(requester.getUniqueId());
        if (previousTarget != null && isExpired(incomingRequests.get(previousTarget))) {
            clearIncoming(previousTarget);
        }

        // Read again because the purges above may have removed this entry.
        UUID existingTarget = outgoingTargets.get(requester.getUniqueId());
        if (existingTarget != null) {
            if (existingTarget.equals(target.getUniqueId())) {
                requester.sendMessage("You already sent a teleport request to " + target.getName() + ".");
            } else {
                requester.sendMessage("Cancel your current request with /tpa cancel or /tpahere cancel before sending another.");
            }
            return;
        }

        if (incomingRequests.containsKey(target.getUniqueId())) {
            requester.sendMessage(target.getName() + " already has a pending teleport request.");
            return;
        }

        incomingRequests.put(target.getUniqueId(), new TpaRequest(requester.getUniqueId(), type, System.currentTimeMillis()));
        outgoingTargets.put(requester.getUniqueId(), target.getUniqueId());

        requester.sendMessage("Teleport request sent to " + target.getName() + ".");
        // TO_TARGET moves the requester to the target on acceptance, and TO_REQUESTER moves the
        // target to the requester.
        if (type == TpaType.TO_TARGET) {
            target.sendMessage(requester.getName() + " wants to teleport to you. Use /tpaccept or /tpadeny.");
        } else {
            target.sendMessage(requester.getName() + " wants you to teleport to them. Use /tpaccept or /tpadeny.");
        }
        sounds.playTpaRequest(requester);
        sounds.playTpaRequest(target);
    }

    /**
     * The request is removed before teleporting, so a repeated accept finds nothing. If the
     * requester has gone offline, the request is still consumed and no teleport happens.
     */
    public void accept(Player target) {
        TpaRequest request = incomingRequests.get(target.getUniqueId());
        if (request == null || isExpired(request)) {
            clearIncoming(target.getUniqueId());
            target.sendMessage("You have no pending teleport request.");
            return;
        }

        Player requester = Bukkit.getPlayer(request.requesterId());
        if (requester == null || !requester.isOnline()) {
            clearRequest(target.getUniqueId(), request.requesterId());
            target.sendMessage("That player is no longer online.");
            return;
        }

        clearRequest(target.getUniqueId(), request.requesterId());
        if (request.type() == TpaType.TO_TARGET) {
            requester.teleport(target.getLocation());
            requester.sendMessage("Teleported to " + target.getName() + ".");
            target.sendMessage(requester.getName() + " teleported to you.");
            sounds.playTpaAccept(requester);
            sounds.playTpaAccept(target);
        } else {
            target.teleport(requester.getLocation());
            target.sendMessage("Teleported to " + requester.getName() + ".");
            requester.sendMessage(target.getName() + " teleported to you.");
            sounds.playTpaAccept(target);
            sounds.playTpaAccept(requester);
        }
    }

    /**
     * The request is removed even when the requester is offline; only the requester's notification
     * depends on them being online.
     */
    public void deny(Player target) {
        TpaRequest request = incomingRequests.get(target.getUniqueId());
        if (request == null || isExpired(request)) {
            clearIncoming(target.getUniqueId());
            target.sendMessage("You have no pending teleport request.");
            return;
        }

        Player requester = Bukkit.getPlayer(request.requesterId());
        clearRequest(target.getUniqueId(), request.requesterId());
        target.sendMessage("Teleport request denied.");
        if (requester != null && requester.isOnline()) {
            requester.sendMessage(target.getName() + " denied your teleport request.");
            sounds.playTpaDeny(requester);
        }
        sounds.playTpaDeny(target);
    }

    public void cancel(Player requester) {
        UUID targetId = outgoingTargets.remove(requester.getUniqueId());
        if (targetId == null) {
            requester.sendMessage("You have no outgoing teleport request to cancel.");
            return;
        }

        incomingRequests.remove(targetId);
        Player target = Bukkit.getPlayer(targetId);
        requester.sendMessage("Teleport request cancelled.");
        if (target != null && target.isOnline()) {
            target.sendMessage(requester.getName() + " cancelled their teleport request.");
        }
    }

    /**
     * The leaving player may be a requester, a target or both, so both directions are cleared and
     * the other player can send or receive again. No one is notified.
     */
    public void handleQuit(UUID playerId) {
        UUID targetId = outgoingTargets.remove(playerId);
        if (targetId != null) {
            incomingRequests.remove(targetId);
        }

        TpaRequest request = incomingRequests.remove(playerId);
        if (request != null) {
            outgoingTargets.remove(request.requesterId());
        }
    }

    public void shutdown() {
        incomingRequests.clear();
        outgoingTargets.clear();
    }

    /**
     * Used when only the target is known; the stored request supplies the requester whose outgoing
     * entry goes too. It does nothing when the target has no request.
     */
    private void clearIncoming(UUID targetId) {
        TpaRequest request = incomingRequests.remove(targetId);
        if (request != null) {
            outgoingTargets.remove(request.requesterId());
        }
    }

    private void clearRequest(UUID targetId, UUID requesterId) {
        incomingRequests.remove(targetId);
        outgoingTargets.remove(requesterId);
    }

    /**
     * A null request counts as not expired, so callers can pass incomingRequests.get results
     * directly. With 60 seconds the limit is 60000 ms: a request made at time t is valid at t +
     * 60000 and expired from t + 60001.
     */
    private boolean isExpired(TpaRequest request) {
        if (request == null) {
            return false;
        }

        // The long literal keeps large configured values from overflowing int.
        long timeoutMillis = getRequestTimeoutSeconds() * 1000L;
        return System.currentTimeMillis() - request.createdAt() > timeoutMillis;
    }

    private int getRequestTimeoutSeconds() {
        // A missing key gives 60, and a value below 1 is raised to 1 second.
        return Math.max(1, configs.tpa().getInt("request-timeout-seconds", 60));
    }
}
