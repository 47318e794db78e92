/*
 * Tracks combat tags per player as an expiry time in milliseconds and shows the countdown in the
 * experience bar, saving the player's real experience on the first tag and restoring it when
 * combat ends. tagCombat tags both the victim and a player attacker; tag stores the expiry, the
 * opponent and the saved experience, and starts a repeating scheduler task on demand. That task
 * updates the bar and expires tags, and stops itself once no tags remain. The four maps share the
 * player UUID as key and are cleared together by clearCombat, tick and shutdown. A player who
 * quits while tagged can lose items and a percentage of their balance, which goes to the last
 * opponent.
 */
package com.evlevo.economyx.combat;

import com.evlevo.economyx.config.PluginConfigManager;
import com.evlevo.economyx.wallet.WalletManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitTask;

public class CombatManager {
    /**
     * Scheduler period, in server ticks, for the countdown refresh.
     */
    private static final long TICK_INTERVAL = 5L;

    private final JavaPlugin plugin;
    private final PluginConfigManager configs;
    private final WalletManager walletManager;
    /**
     * Names of the commands declared in the plugin description, fixed at construction; combat
     * blocks only these.
     */
    private final Set<String> pluginCommands;
    /**
     * Expiry time in epoch milliseconds per tagged player; whether this map is empty decides
     * whether the tick task keeps running.
     */
    private final Map<UUID, Long> combatUntil = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> lastOpponent = new ConcurrentHashMap<>();
    /**
     * Experience as it was before the first tag of a fight, because the bar is overwritten by the
     * countdown in the meantime.
     */
    private final Map<UUID, SavedExperience> savedExperience = new ConcurrentHashMap<>();
    /**
     * Last level and bar value sent, so that unchanged values are not sent again on every tick.
     */
    private final Map<UUID, DisplayState> lastDisplay = new ConcurrentHashMap<>();
    private BukkitTask tickTask;

    public CombatManager(JavaPlugin plugin, PluginConfigManager configs, WalletManager walletManager) {
        this.plugin = plugin;
        this.configs = configs;
        this.walletManager = walletManager;
        this.pluginCommands = Set.copyOf(plugin.getDescription().getCommands().keySet());
    }

    public void start() {
        if (!isEnabled()) {
            return;
        }
    }

    public void shutdown() {
        stopTickTask();
        for (Player player : Bukkit.getOnlinePlayers()) {
            clearCombat(player);
        }
        combatUntil.clear();
        lastOpponent.clear();
        savedExperience.clear();
        lastDisplay.clear();
    }

    public boolean isEnabled() {
        return configs.isCombatEnabled();
    }

    public boolean isImmune(Player player) {
        return configs.combat().getBoolean("op-immune", true) && player.isOp();
    }

    /**
     * A tag that has expired but has not yet been removed by tick already counts as out of combat
     * here.
     */
    public boolean isInCombat(Player player) {
        if (isImmune(player)) {
            return false;
        }
        Long until = combatUntil.get(player.getUniqueId());
        return until != null && System.currentTimeMillis() < until;
    }

    public boolean isPluginCommand(String commandLabel) {
        return pluginCommands.contains(commandLabel.toLowerCase());
    }

    public void tag(Player player, UUID opponentId) {
        if (!isEnabled() || isImmune(player)) {
            return;
        }
        UUID playerId = player.getUniqueId();
        // Each new hit resets the expiry to a full duration from now rather than adding to the
        // time left.
        combatUntil.put(playerId, System.currentTimeMillis() + getDurationMillis());
        lastOpponent.put(playerId, opponentId);
        // computeIfAbsent keeps the experience from before the first hit; capturing it again
        // mid-fight would save the countdown instead.
        savedExperience.computeIfAbsent(playerId, ignored -> captureExperience(player));
        ensureTickTask();
        updateDisplay(player);
    }

    public void tagCombat(Player victim, Entity damager) {
        Player attacker = resolveAttacker(damager);
        if (attacker == null || attacker.equals(victim)) {
            return;
        }
        // Immunity is checked for each side, so a hit between an immune player and a normal player
        // still tags the normal one.
        if (!isImmune(victim)) {
            tag(victim, attacker.getUniqueId());
        }
        if (!isImmune(attacker)) {
            tag(attacker, victim.getUniqueId());
        }
    }

    /**
     * Also used by shutdown and handleQuit; it restores experience and may stop the tick task once
     * no tags remain.
     */
    public void clearCombat(Player player) {
        UUID playerId = player.getUniqueId();
        combatUntil.remove(playerId);
        lastOpponent.remove(playerId);
        lastDisplay.remove(playerId);
        restoreExperience(player);
        stopTickTaskIfIdle();
    }

    public void handleQuit(Player player) {
        // isInCombat returns false for immune players, so they are never punished.
        if (isCombatLogPunishmentEnabled() && isInCombat(player)) {
            punishCombatLog(player);
        }
        // Gives the experience back before the player's data is saved, so the countdown is not
        // kept.
        clearCombat(player);
    }

    private void punishCombatLog(Player player) {
        UUID playerId = player.getUniqueId();
        UUID opponentId = lastOpponent.get(playerId);
        Location dropLocation = player.getLocation();

        if (configs.combat().getBoolean("combat-log.drop-inventory", true)) {
            dropAllItems(player, dropLocation);
        }

        // The penalty is taken from the quitter and, when the last opponent is known, paid to that
        // opponent; with no known opponent it is only removed.
        BigDecimal penalty = calculateBalancePenalty(playerId);
        if (penalty.compareTo(BigDecimal.ZERO) > 0) {
            walletManager.removeBalance(playerId, penalty);
            if (opponentId != null) {
                walletManager.addBalance(opponentId, penalty);
                Player opponent = Bukkit.getPlayer(opponentId);
                if (opponent != null) {
                    opponent.sendMessage(player.getName() + " combat logged. You received "
                            + configs.currencySymbol() + walletManager.formatBalance(penalty) + ".");
                }
            }
        }

        plugin.getLogger().info(player.getName() + " combat logged while fighting "
                + (opponentId != null ? Bukkit.getOfflinePlayer(opponentId).getName() : "unknown opponent") + ".");
    }

    private BigDecimal calculateBalancePenalty(UUID playerId) {
        int percent = configs.combat().getInt("combat-log.balance-penalty-percent", 1);
        // A configured percent of zero or less turns the penalty off.
        if (percent <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal balance = walletManager.getBalance(playerId);
        // Example: a balance of 333.33 at 1 percent gives 3.3333, which is rounded half up to
        // 3.33.
        return balance.multiply(BigDecimal.valueOf(percent))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    private static void dropAllItems(Player player, Location location) {
        // Storage slots only; armor and off-hand are dropped separately below.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            dropItem(location, item);
        }
        for (ItemStack item : player.getInventory().getArmorContents()) {
            dropItem(location, item);
        }
        dropItem(location, player.getInventory().getItemInOffHand());
        // Items are dropped as clones, so clearing the inventory afterwards removes the originals
        // without touching the drops.
        player.getInventory().clear();
    }

    private static void dropItem(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        location.getWorld().dropItemNaturally(location, item.clone());
    }

    private void ensureTickTask() {
        // Only one timer exists at a time; the null check stops repeated tags from scheduling
        // extra tasks.
        if (tickTask == null) {
            tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, TICK_INTERVAL, TICK_INTERVAL);
        }
    }

    private void stopTickTaskIfIdle() {
        if (combatUntil.isEmpty() && tickTask != null) {
            stopTickTask();
        }
    }

    private void stopTickTask() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }

    private void tick() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = combatUntil.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            Player player = Bukkit.getPlayer(entry.getKey());
            // The player is no longer online, so the entries are discarded without restoring
            // experience, since there is no online player to set it on.
            if (player == null) {
                iterator.remove();
                lastOpponent.remove(entry.getKey());
                savedExperience.remove(entry.getKey());
                lastDisplay.remove(entry.getKey());
                continue;
            }
            // A player who became immune mid-fight, for example by being made op, is untagged and
            // gets their experience back.
            if (isImmune(player)) {
                iterator.remove();
                lastOpponent.remove(entry.getKey());
                lastDisplay.remove(entry.getKey());
                restoreExperience(player);
                continue;
            }
            long remainingMs = entry.getValue() - now;
            if (remainingMs <= 0) {
                iterator.remove();
                lastOpponent.remove(entry.getKey());
                lastDisplay.remove(entry.getKey());
                restoreExperience(player);
                continue;
            }
            // Still in combat: the bar is refreshed, and the refresh is skipped when nothing has
            // changed.
            updateDisplay(player, remainingMs);
        }
        // Removing entries through the iterator is allowed on ConcurrentHashMap, and the task
        // stops itself once the map is empty.
        stopTickTaskIfIdle();
    }

    private void updateDisplay(Player player) {
        Long until = combatUntil.get(player.getUniqueId());
        if (until == null) {
            return;
        }
        long remainingMs = until - System.currentTimeMillis();
        if (remainingMs <= 0) {
            return;
        }
        updateDisplay(player, remainingMs);
    }

    private void updateDisplay(Player player, long remainingMs) {
        // Example: 2500 ms gives level 3 and bar 0.5; exactly 3000 ms gives level 3 with a
        // fraction of 0, which is raised to a full bar so the bar drains as each second runs down
        // instead of starting empty.
        double secondsRemaining = remainingMs / 1000.0D;
        int displayedSeconds = (int) Math.ceil(secondsRemaining);
        float partial = (float) (secondsRemaining - Math.floor(secondsRemaining));
        if (partial == 0.0F && secondsRemaining > 0.0D) {
            partial = 1.0F;
        }
        // The clamp keeps the float within the 0 to 1 range that the experience bar takes.
        partial = Math.max(0.0F, Math.min(1.0F, partial));

        UUID playerId = player.getUniqueId();
        DisplayState previous = lastDisplay.get(playerId);
        if (previous != null && previous.seconds() == displayedSeconds && previous.partial() == partial) {
            return;
        }
        lastDisplay.put(playerId, new DisplayState(displayedSeconds, partial));
        player.setLevel(displayedSeconds);
        player.setExp(partial);
    }

    private void restoreExperience(Player player) {
        // Removing the saved entry means a later restore does nothing until a new tag captures
        // experience again.
        SavedExperience saved = savedExperience.remove(player.getUniqueId());
        if (saved == null) {
            return;
        }
        player.setTotalExperience(saved.totalExperience());
        player.setLevel(saved.level());
        player.setExp(saved.exp());
    }

    private static SavedExperience captureExperience(Player player) {
        return new SavedExperience(player.getTotalExperience(), player.getLevel(), player.getExp());
    }

    /**
     * Only a player, or a projectile shot by a player, counts as an attacker; other damage sources
     * tag nobody.
     */
    private static Player resolveAttacker(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile) {
            ProjectileSource source = projectile.getShooter();
            if (source instanceof Player shooter) {
                return shooter;
            }
        }
        return null;
    }

    private boolean isCombatLogPunishmentEnabled() {
        return configs.combat().getBoolean("combat-log.enabled", true);
    }

    private long getDurationMillis() {
        // Configured values below one second are raised to one. Example: 20 gives 20000 ms and 0
        // gives 1000 ms; multiplying by 1000L makes the product a long.
        return Math.max(1, configs.combat().getInt("duration-seconds", 20)) * 1000L;
    }

    private record SavedExperience(int totalExperience, int level, float exp) {
    }

    private record DisplayState(int seconds, float partial) {
    }
}
