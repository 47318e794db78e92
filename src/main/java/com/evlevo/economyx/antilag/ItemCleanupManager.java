/*
 * Runs a repeating one-second countdown that, when enabled in the anti-lag config, broadcasts
 * warnings at configured seconds and then removes every dropped item entity in every world. start
 * reads the settings and schedules tick on the server scheduler. tick shares the counter and
 * warning set with it, and shutdown cancels the task.
 */
package com.evlevo.economyx.antilag;

import com.evlevo.economyx.config.PluginConfigManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class ItemCleanupManager {
    private final JavaPlugin plugin;
    private final PluginConfigManager configs;
    private BukkitTask task;
    /**
     * Seconds left before the next clear; counted down by tick and reset to the configured
     * interval after each clear.
     */
    private int secondsUntilClear;
    /**
     * Snapshot of warning times taken in start, so later config edits to the warnings have no
     * effect until start runs again.
     */
    private Set<Integer> warningSeconds = Set.of();

    public ItemCleanupManager(JavaPlugin plugin, PluginConfigManager configs) {
        this.plugin = plugin;
        this.configs = configs;
    }

    public void start() {
        if (!isEnabled()) return;
        warningSeconds = new HashSet<>(getWarningSeconds());
        secondsUntilClear = getClearIntervalSeconds();
        // A 20-tick delay and period means one tick per second at the normal 20 ticks per second,
        // with the first call one second after start.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void tick() {
        // The counter is decremented before checking, so with an interval of 120 the 30-second
        // warning fires on the 90th tick. A warning equal to the interval never fires, and a
        // warning of 0 fires in the same tick as the clear.
        secondsUntilClear--;
        if (warningSeconds.contains(secondsUntilClear)) {
            broadcastWarning(secondsUntilClear);
        }
        if (secondsUntilClear <= 0) {
            clearDroppedItems();
            // The interval is re-read each cycle, so a changed interval applies from the next
            // cycle.
            secondsUntilClear = getClearIntervalSeconds();
        }
    }

    private void broadcastWarning(int seconds) {
        Bukkit.getServer().broadcast(buildWarningMessage(seconds));
    }

    static Component buildWarningMessage(int seconds) {
        return Component.text("EconomyX", NamedTextColor.BLUE)
                .append(Component.text(": Clearing dropped items in ", NamedTextColor.GRAY))
                .append(Component.text(formatTime(seconds), NamedTextColor.RED));
    }

    private static String formatTime(int seconds) {
        return seconds + (seconds == 1 ? " second" : " seconds");
    }

    private void clearDroppedItems() {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Item item : world.getEntitiesByClass(Item.class)) {
                item.remove();
                removed++;
            }
        }
        plugin.getLogger().info("Cleared " + removed + " dropped item(s).");
    }

    private boolean isEnabled() {
        return configs.isAntiLagEnabled();
    }

    private int getClearIntervalSeconds() {
        // Clamped to at least 1 so the counter can reach zero. A configured 0 or negative value
        // clears every second.
        return Math.max(1, configs.antiLag().getInt("item-cleanup.interval-seconds", 120));
    }

    private List<Integer> getWarningSeconds() {
        List<Integer> configured = configs.antiLag().getIntegerList("item-cleanup.warning-seconds");
        // A missing or empty list falls back to warnings at 30, 15 and 5 seconds.
        if (configured.isEmpty()) {
            return List.of(30, 15, 5);
        }
        return configured;
    }
}
