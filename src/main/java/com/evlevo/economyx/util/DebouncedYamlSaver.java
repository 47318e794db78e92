/*
 * Coalesces repeated save requests into one save. The first markDirty schedules a delayed
 * main-thread task, and later calls before it fires only set the dirty flag. That task then hands
 * the save action to an async worker, while flushSync skips the delay and saves on the calling
 * thread if anything is pending.
 */
package com.evlevo.economyx.util;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class DebouncedYamlSaver {

    private final JavaPlugin plugin;
    private final Runnable saveAction;
    private final long delayTicks;
    private volatile boolean dirty;
    private BukkitTask pendingTask;

    public DebouncedYamlSaver(JavaPlugin plugin, Runnable saveAction, long delayTicks) {
        this.plugin = plugin;
        this.saveAction = saveAction;
        this.delayTicks = delayTicks;
    }

    public void markDirty() {
        this.dirty = true;
        if (pendingTask != null) {
            return;
        }
        pendingTask = Bukkit.getScheduler().runTaskLater(plugin, this::runDebouncedSave, delayTicks);
    }

    private void runDebouncedSave() {
        // Cleared first so that any markDirty arriving from now on schedules a fresh task instead
        // of being absorbed by this one.
        this.pendingTask = null;
        if (!dirty) {
            return;
        }
        this.dirty = false;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, saveAction);
    }

    public void flushSync() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
        if (dirty) {
            dirty = false;
            saveAction.run();
        }
    }
}
