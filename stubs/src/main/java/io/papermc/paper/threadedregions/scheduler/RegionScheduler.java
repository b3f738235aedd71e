// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.RegionScheduler: work for a place, on the main thread (one region).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

import standin.Threads;

public class RegionScheduler {

    private final Threads threads;

    public RegionScheduler(Threads threads) {
        this.threads = threads;
    }

    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        // The location is ignored; Paper runs on the region owning it.
        return threads.runMain(plugin, task, 0);
    }
}
