// Part of the stand-in host: the server's main thread and async pool behind Paper's and Bukkit's schedulers (1 tick = 50 ms, real time).
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public final class Threads {

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(factory("Server thread"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(factory("Scheduler timer"));
    private final ExecutorService async = Executors.newCachedThreadPool(factory("Async worker"));
    private final Map<Plugin, Set<Task>> tasks = new ConcurrentHashMap<>();
    /** One-shot work that is due (queued or running); flush waits for it to reach zero. */
    private final AtomicInteger busy = new AtomicInteger();
    private volatile Thread mainThread;

    public Threads() {
        try {
            main.submit(() -> mainThread = Thread.currentThread()).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name.equals("Async worker") ? name + " #" + n.incrementAndGet() : name);
            t.setDaemon(true);
            return t;
        };
    }

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** A scheduled piece of work; cancelling stops runs that have not started. */
    private final class Task implements ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> work;
        private volatile boolean cancelled;
        private volatile Future<?> timerHandle;

        Task(Plugin plugin, Consumer<ScheduledTask> work) {
            this.plugin = plugin;
            this.work = work;
        }

        void run(boolean repeating) {
            try {
                if (!cancelled) work.accept(this);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task of " + plugin.getName() + " generated an exception", t);
            } finally {
                if (!repeating) forget(this);
                busy.decrementAndGet();
            }
        }

        @Override public Plugin getOwningPlugin() { return plugin; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public CancelledState cancel() {
            cancelled = true;
            Future<?> handle = timerHandle;
            if (handle != null) handle.cancel(false);
            forget(this);
            // Always returns CANCELLED_BY_CALLER, even when the task has already run, was
            // cancelled before, or is running now; Paper's ScheduledTask reports those cases as
            // ALREADY_EXECUTED, CANCELLED_ALREADY, RUNNING or NEXT_RUNS_CANCELLED instead.
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }

    private void forget(Task task) {
        Set<Task> owned = tasks.get(task.plugin);
        if (owned != null) owned.remove(task);
    }

    private Task track(Plugin plugin, Consumer<ScheduledTask> work) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException(plugin.getName() + " is disabled and can schedule no task");
        }
        Task task = new Task(plugin, work);
        tasks.computeIfAbsent(plugin, p -> ConcurrentHashMap.newKeySet()).add(task);
        return task;
    }

    private void start(Task task, ExecutorService executor, boolean repeating) {
        busy.incrementAndGet();
        executor.execute(() -> task.run(repeating));
    }

    public ScheduledTask runMain(Plugin plugin, Consumer<ScheduledTask> work, long delayMillis) {
        return schedule(plugin, work, delayMillis, main);
    }

    public ScheduledTask runAsync(Plugin plugin, Consumer<ScheduledTask> work, long delayMillis) {
        return schedule(plugin, work, delayMillis, async);
    }

    private ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> work, long delayMillis, ExecutorService executor) {
        Task task = track(plugin, work);
        if (delayMillis <= 0) {
            start(task, executor, false);
        } else {
            task.timerHandle = timer.schedule(() -> start(task, executor, false), delayMillis, TimeUnit.MILLISECONDS);
        }
        return task;
    }

    public ScheduledTask runAsyncRepeating(Plugin plugin, Consumer<ScheduledTask> work, long delayMillis, long periodMillis) {
        Task task = track(plugin, work);
        task.timerHandle = timer.scheduleAtFixedRate(() -> start(task, async, true), Math.max(1, delayMillis), Math.max(1, periodMillis), TimeUnit.MILLISECONDS);
        return task;
    }

    /** What a plug-in's disable does: every task it scheduled is cancelled. */
    public void cancelAll(Plugin plugin) {
        Set<Task> owned = tasks.remove(plugin);
        if (owned != null) owned.forEach(Task::cancel);
    }

    /** Runs work on the main thread and waits for it (the console's commands run there). */
    public <T> T callOnMain(Callable<T> work) throws Exception {
        if (isMainThread()) return work.call();
        try {
            return main.submit(work).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ex ? ex : new IllegalStateException(e.getCause());
        }
    }

    /** Waits until no due work is queued or running, or the timeout passes. */
    public void flush(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            quiet = busy.get() == 0 ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void shutdown() {
        timer.shutdownNow();
        async.shutdownNow();
        main.shutdownNow();
    }
}
