// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler: work on the main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import standin.Threads;

/**
 * A concrete class here, where Paper's GlobalRegionScheduler is an interface.
 */
public class GlobalRegionScheduler {

    private final Threads threads;

    public GlobalRegionScheduler(Threads threads) {
        this.threads = threads;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return threads.runMain(plugin, task, 0);
    }
}
