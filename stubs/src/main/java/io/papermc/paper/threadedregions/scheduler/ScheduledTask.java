// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask: a task a scheduler runs.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {

    /**
     * Paper's enum also has RUNNING and other states.
     */
    enum CancelledState { CANCELLED_BY_CALLER, ALREADY_EXECUTED }

    Plugin getOwningPlugin();
    CancelledState cancel();
    boolean isCancelled();
}
