/*
 * Abstracts where work runs: global server work, work on the thread that owns an entity, and
 * background work, including periodic background tasks that can be cancelled. The default methods
 * adapt the first two into Executors, so code that expects an Executor can be routed onto the
 * right thread.
 */
package dev.ralnetix.scheduler;

import java.time.Duration;
import java.util.concurrent.Executor;

import org.bukkit.entity.Entity;

/**
 * Routes work onto the right server thread: global work via {@link #runGlobal(Runnable)},
 * entity-bound work via {@link #runForEntity(Entity, Runnable)} (the thread that owns the
 * entity), and background work via {@link #async()} / {@link #runAsyncTimer}.
 */
public interface TaskScheduler {

    /** Run a task that is not bound to an entity on the global server thread. */
    void runGlobal(Runnable task);

    /** Run a task bound to {@code entity} on the thread that owns it. */
    void runForEntity(Entity entity, Runnable task);

    /** An executor for background work off the server thread. */
    Executor async();

    /**
     * Run {@code task} repeatedly off the server thread, every {@code period}, starting after
     * {@code delay}. Returns a handle to cancel it.
     */
    Task runAsyncTimer(Runnable task, Duration delay, Duration period);

    /** An {@link Executor} that runs its tasks through {@link #runGlobal(Runnable)}. */
    default Executor globalExecutor() {
        // Each execute() call is forwarded straight to runGlobal.
        return this::runGlobal;
    }

    /** An {@link Executor} that runs its tasks on the thread owning {@code entity}. */
    default Executor entityExecutor(Entity entity) {
        // The entity is captured once, and every task given to this executor is scheduled for that
        // entity's owning thread.
        return task -> runForEntity(entity, task);
    }

    /** A cancellable periodic task handle. */
    interface Task {
        /** Stop the task. */
        void cancel();
    }
}
