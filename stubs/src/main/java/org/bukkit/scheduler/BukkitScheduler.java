/*
 * Paper server stand-in (not the real Bukkit API): one main "Server thread" and a pool of async
 * threads; timers count ticks of 50 ms. Each plug-in's tasks can be cancelled together. As on the
 * server, a plug-in that is not enabled (also while its onDisable runs) can't schedule tasks.
 */
package org.bukkit.scheduler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> thread(r, "Craft Scheduler Thread"));
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> thread(r, "Scheduler timer"));
    private final Map<Plugin, Set<Future<?>>> tasks = new ConcurrentHashMap<>();

    private static Thread thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void validate(Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException(plugin.getName() + " is not enabled, so it can't schedule tasks");
        }
    }

    private BukkitTask track(Plugin plugin, Future<?> future) {
        tasks.computeIfAbsent(plugin, p -> ConcurrentHashMap.newKeySet()).add(future);
        return () -> future.cancel(false);
    }

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        };
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        validate(plugin);
        return track(plugin, main.submit(logged(task)));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        validate(plugin);
        return track(plugin, async.submit(logged(task)));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        validate(plugin);
        return track(plugin, timers.scheduleAtFixedRate(() -> async.execute(logged(task)),
                delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS));
    }

    public void cancelTasks(Plugin plugin) {
        Set<Future<?>> owned = tasks.remove(plugin);
        if (owned != null) {
            owned.forEach(f -> f.cancel(false));
        }
    }

    /** Runs work on the main thread and waits for it, as the server does for console input. */
    public void callSync(Runnable task) {
        try {
            main.submit(logged(task)).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }
}
