package com.daltaren.minecoloniesai.mcai;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the single managed daemon worker thread for MCAI skin upload work.
 * Access is serialized through one {@value #QUEUE_CAPACITY}-slot queue: when
 * it is full, submissions are REFUSED rather than executed on the caller
 * thread, so a burst of uploads can never load the calling thread with file
 * I/O. The executor is created lazily on first use, and {@link #shutdown()}
 * tears it down.
 *
 * <p>Callers use {@link #trySubmit(Runnable)} and must handle a {@code false}
 * return themselves — the refusal is silent at the executor level.
 */
public final class McaiSkinUploadExecutor {

    /** Bounded pending depth; a full queue refuses work instead of blocking. */
    private static final int QUEUE_CAPACITY = 8;

    // volatile pairs with synchronized creation in executor() so the
    // double-checked get stays correct under concurrent first access.
    private static volatile ThreadPoolExecutor executor;

    private McaiSkinUploadExecutor() {}

    /**
     * Tries to hand {@code task} to the worker. Returns {@code false} — without
     * running anything — when the executor is saturated or shut down. Never
     * blocks and never executes {@code task} inline.
     */
    public static boolean trySubmit(Runnable task) {
        try {
            // AbortPolicy throws once the single worker is busy and all 8 slots are queued, so at
            // most 9 tasks are accepted at a time.
            executor().execute(task);
            return true;
        } catch (RejectedExecutionException rejected) {
            // Queue full or shut down: the caller reports busy; the task is dropped.
            return false;
        }
    }

    private static ThreadPoolExecutor executor() {
        ThreadPoolExecutor local = executor;
        // Lock-free fast path; the volatile read sees a fully built executor or null.
        if (local != null && !local.isShutdown()) {
            return local;
        }
        synchronized (McaiSkinUploadExecutor.class) {
            // Re-checked under the lock so concurrent first callers build only one executor; a
            // shut-down one is replaced.
            if (executor == null || executor.isShutdown()) {
                // Core and max are both 1 and core threads do not time out, so one thread runs
                // tasks in submission order.
                executor = new ThreadPoolExecutor(
                        1,
                        1,
                        0L,
                        TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<>(QUEUE_CAPACITY),
                        daemonFactory(),
                        new ThreadPoolExecutor.AbortPolicy());
            }
            return executor;
        }
    }

    /**
     * Shuts the worker down (interrupting running work and dropping queued
     * tasks) and waits briefly for it to terminate. Safe to call when the
     * executor was never created, and leaves the executor re-creatable: the
     * next {@link #trySubmit(Runnable)} builds a new one.
     */
    public static void shutdown() {
        ThreadPoolExecutor local;
        synchronized (McaiSkinUploadExecutor.class) {
            local = executor;
            // Release the reference first so racing submitters build a fresh
            // executor instead of queueing onto a dying one.
            executor = null;
        }
        if (local == null) {
            return;
        }
        // Running work is interrupted. The call returns after at most about 2 s whether or not the
        // worker has stopped.
        local.shutdownNow();
        try {
            local.awaitTermination(2L, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** True while the worker exists and accepts submissions. */
    static boolean isRunning() {
        ThreadPoolExecutor local = executor;
        return local != null && !local.isShutdown();
    }

    private static ThreadFactory daemonFactory() {
        // The counter belongs to each factory, so thread numbering restarts at 1 with every new
        // executor.
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, "mcai-skin-upload-" + counter.incrementAndGet());
            // Daemon: a stuck upload can never keep the JVM alive.
            thread.setDaemon(true);
            // Lowest priority: file I/O must not compete with the game loop
            // (advisory only).
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        };
    }
}
