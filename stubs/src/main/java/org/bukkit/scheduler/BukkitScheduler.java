// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: the older scheduler, on the same main thread and async pool.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import standin.Threads;

public class BukkitScheduler {

    private final Threads threads;

    public BukkitScheduler(Threads threads) {
        this.threads = threads;
    }

    public void runTask(Plugin plugin, Runnable task) {
        threads.runMain(plugin, t -> task.run(), 0);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        threads.runAsync(plugin, t -> task.run(), 0);
    }

    public void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks) {
        // Ticks become 50 ms each of wall-clock time, and these methods return no BukkitTask,
        // unlike Bukkit's.
        threads.runAsync(plugin, t -> task.run(), delayTicks * 50L);
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        threads.runAsyncRepeating(plugin, t -> task.run(), delayTicks * 50L, periodTicks * 50L);
    }
}
