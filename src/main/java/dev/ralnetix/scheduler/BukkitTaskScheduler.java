/*
 * The TaskScheduler on Paper's Bukkit scheduler: global and entity work run on the main server
 * thread, background work on the async pool (the common pool once the plugin is disabled), and
 * timers count in ticks of 50 ms. shutdown cancels every task this plugin scheduled.
 */
package dev.ralnetix.scheduler;

import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Runs the plugin's work through the server's Bukkit scheduler. */
public final class BukkitTaskScheduler implements TaskScheduler {

    private final Plugin plugin;

    public BukkitTaskScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runGlobal(Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    @Override
    public void runForEntity(Entity entity, Runnable task) {
        // On a non-regionised server every entity belongs to the main thread.
        runGlobal(task);
    }

    @Override
    public Executor async() {
        // The server refuses tasks once the plugin is disabled, which it already is in onDisable,
        // so the last requests to the Hub then run on the common pool.
        return task -> {
            if (plugin.isEnabled()) {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
            } else {
                ForkJoinPool.commonPool().execute(task);
            }
        };
    }

    @Override
    public Task runAsyncTimer(Runnable task, Duration delay, Duration period) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task,
                delay.toMillis() / 50, period.toMillis() / 50)::cancel;
    }

    public void shutdown() {
        Bukkit.getScheduler().cancelTasks(plugin);
    }
}
