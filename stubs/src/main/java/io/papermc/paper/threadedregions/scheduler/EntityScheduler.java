// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler: work for an entity on the main thread, dropped once it is gone.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {

    private final Entity entity;

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    /** Null when the entity is already removed (a player who left); retired then runs instead, if given. */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (!entity.isValid()) return null;
        return Bukkit.getThreads().runMain(plugin, t -> {
            if (entity.isValid()) task.accept(t);
            else if (retired != null) retired.run();
        }, 0);
    }
}
