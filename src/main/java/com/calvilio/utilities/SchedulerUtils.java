package com.calvilio.utilities;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class SchedulerUtils {

    private static Plugin plugin;
    /**
     * Written only by init; the schedulers below assume init ran first.
     */
    private static boolean folia = false;

    private SchedulerUtils() {}

    /**
     * Initializes the utility class with the plugin instance and auto-detects Folia support.
     */
    public static void init(Plugin pluginInstance) {
        SchedulerUtils.plugin = pluginInstance;
        try {
            // Presence of this class marks a Folia server; its absence means the Paper path.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            SchedulerUtils.folia = true;
            SchedulerUtils.plugin.getLogger().info("✔ [Folia Engine] Multi-Threaded Regionized Schedulers active!");
        } catch (ClassNotFoundException ignored) {
            SchedulerUtils.folia = false;
            SchedulerUtils.plugin.getLogger().info("✔ [Paper Engine] Standard Async & Global Schedulers active!");
        }
    }

    public static boolean isFolia() {
        return folia;
    }

    /**
     * Runs a task asynchronously, compatible with Paper and Folia.
     */
    public static void runAsync(Runnable runnable) {
        // Before init every scheduling call is silently dropped, and supplyAsync then returns a
        // future that never completes.
        if (plugin == null) return;
        if (folia) {
            Bukkit.getAsyncScheduler().runNow(plugin, task -> runnable.run());
        } else {
            // The async scheduler call is tried first; NoSuchMethodError means the API is missing,
            // so the legacy Bukkit scheduler is used.
            try {
                Bukkit.getAsyncScheduler().runNow(plugin, task -> runnable.run());
            } catch (NoSuchMethodError ignored) {
                // Fallback for Bukkit or old Paper versions
                Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
            }
        }
    }

    /**
     * Runs a task asynchronously after a delay in ticks (1 tick = 50ms).
     */
    public static void runAsyncDelayed(Runnable runnable, long delayTicks) {
        if (plugin == null) return;
        if (folia) {
            // Ticks are turned into wall time at 50 ms each: 20 ticks become 1000 ms, regardless
            // of actual server tick rate.
            Bukkit.getAsyncScheduler().runDelayed(plugin, task -> runnable.run(), delayTicks * 50L, TimeUnit.MILLISECONDS);
        } else {
            try {
                Bukkit.getAsyncScheduler().runDelayed(plugin, task -> runnable.run(), delayTicks * 50L, TimeUnit.MILLISECONDS);
            } catch (NoSuchMethodError ignored) {
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, runnable, delayTicks);
            }
        }
    }

    /**
     * Runs a task synchronously on the Global Region scheduler (Folia) or Main Thread (Paper).
     */
    public static void runSync(Runnable runnable) {
        if (plugin == null) return;
        if (folia) {
            Bukkit.getGlobalRegionScheduler().run(plugin, task -> runnable.run());
        } else {
            try {
                Bukkit.getGlobalRegionScheduler().run(plugin, task -> runnable.run());
            } catch (NoSuchMethodError ignored) {
                Bukkit.getScheduler().runTask(plugin, runnable);
            }
        }
    }

    /**
     * Runs a task synchronously on a specific entity's scheduler (Folia safe) or Main Thread (Paper).
     * Suited for operations like adding items, messaging, or teleporting players.
     */
    public static void runEntitySync(Entity entity, Runnable runnable) {
        if (plugin == null || entity == null) return;
        if (folia) {
            // The null retired callback means nothing runs if the entity is removed before the
            // task executes.
            entity.getScheduler().run(plugin, task -> runnable.run(), null);
        } else {
            try {
                entity.getScheduler().run(plugin, task -> runnable.run(), null);
            } catch (NoSuchMethodError ignored) {
                Bukkit.getScheduler().runTask(plugin, runnable);
            }
        }
    }

    /**
     * Runs a task synchronously on a specific location's scheduler (Folia safe) or Main Thread (Paper).
     * Suited for operations like spawning entities or changing block types.
     */
    public static void runLocationSync(Location location, Runnable runnable) {
        if (plugin == null || location == null) return;
        if (folia) {
            Bukkit.getRegionScheduler().run(plugin, location, task -> runnable.run());
        } else {
            try {
                Bukkit.getRegionScheduler().run(plugin, location, task -> runnable.run());
            } catch (NoSuchMethodError ignored) {
                Bukkit.getScheduler().runTask(plugin, runnable);
            }
        }
    }

    /**
     * Runs a repeating task asynchronously; delay and period are in ticks.
     */
    public static void runTimerAsync(Consumer<ScheduledTask> taskConsumer, long initialDelayTicks, long periodTicks) {
        if (plugin == null) return;
        if (folia) {
            Bukkit.getAsyncScheduler().runAtFixedRate(plugin, taskConsumer, initialDelayTicks * 50L, periodTicks * 50L, TimeUnit.MILLISECONDS);
        } else {
            try {
                Bukkit.getAsyncScheduler().runAtFixedRate(plugin, taskConsumer, initialDelayTicks * 50L, periodTicks * 50L, TimeUnit.MILLISECONDS);
            } catch (NoSuchMethodError ignored) {
                // The legacy timer passes null as the task, so consumers relying on the
                // ScheduledTask argument must handle null here.
                Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> taskConsumer.accept(null), initialDelayTicks, periodTicks);
            }
        }
    }

    /**
     * Runs a timer task asynchronously (simple Runnable wrapper).
     */
    public static void runTimerAsync(Runnable runnable, long initialDelayTicks, long periodTicks) {
        runTimerAsync(task -> runnable.run(), initialDelayTicks, periodTicks);
    }

    /**
     * Supplies data asynchronously, and returns a CompletableFuture.
     */
    public static <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        // Any throwable from the supplier completes the future exceptionally rather than being
        // lost on the worker thread.
        CompletableFuture<T> future = new CompletableFuture<>();
        runAsync(() -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }
}
