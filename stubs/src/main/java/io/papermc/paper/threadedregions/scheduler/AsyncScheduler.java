// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.AsyncScheduler: work off the main thread, now, later or repeatedly.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import standin.Threads;

/**
 * Passes work to standin.Threads with delays in milliseconds; Paper's AsyncScheduler is an
 * interface, not a class.
 */
public class AsyncScheduler {

    private final Threads threads;

    public AsyncScheduler(Threads threads) {
        this.threads = threads;
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return threads.runAsync(plugin, task, 0);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return threads.runAsync(plugin, task, unit.toMillis(delay));
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        return threads.runAsyncRepeating(plugin, task, unit.toMillis(initialDelay), unit.toMillis(period));
    }
}
