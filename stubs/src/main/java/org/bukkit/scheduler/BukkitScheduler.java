// Stand-in for the Paper API: runs tasks on server ticks, which the stand-in host drives on its
// main thread; asynchronous tasks run on a pool of other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final class Task implements BukkitTask {
        private final int id;
        private final Runnable work;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(int id, Runnable work, long nextRun, long period) {
            this.id = id;
            this.work = work;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool();
    private long currentTick;
    private int nextId = 1;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0L, -1L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, -1L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1L, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task scheduled = newTask(task, 0L, -1L);
        asyncPool.execute(() -> {
            if (!scheduled.cancelled) {
                task.run();
            }
        });
        return scheduled;
    }

    private synchronized Task newTask(Runnable work, long delay, long period) {
        // A task never runs in the tick that scheduled it, as in Paper.
        return new Task(nextId++, work, currentTick + Math.max(1L, delay), period);
    }

    private BukkitTask schedule(Runnable work, long delay, long period) {
        Task task = newTask(work, delay, period);
        synchronized (this) {
            tasks.add(task);
        }
        return task;
    }

    /** Host side: one server tick, running every task that is due, in order. */
    public void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            due = tasks.stream().filter(task -> task.nextRun <= currentTick)
                    .sorted(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id))
                    .toList();
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun += task.period;
            } else {
                task.cancelled = true;
            }
            task.work.run();
        }
    }

    /** Host side: waits for asynchronous tasks, such as file writes, before the host exits. */
    public void shutdown() throws InterruptedException {
        asyncPool.shutdown();
        asyncPool.awaitTermination(10, TimeUnit.SECONDS);
    }
}
