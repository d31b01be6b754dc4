/*
 * Routes work either to the Android main thread through a Handler on the main Looper, or to a
 * shared pool of three daemon threads that also runs delayed and repeating tasks. Everything
 * submitted to the pool is wrapped by logThrowable, so failures are logged before propagating. The
 * pool is created once with the class and never recreated.
 */
package com.ixtefen.android.vodka.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class ThreadUtil {

    private static final int NETWORK_THREAD_COUNT = 3;
    private static final AtomicInteger networkThreadId = new AtomicInteger(1);

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ScheduledThreadPoolExecutor networkExecutor = createNetworkExecutor();

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs synchronously before this returns; from other
        // threads it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void runOnMainThreadDelayed(Runnable runnable, long timeMs) {
        mainHandler.postDelayed(runnable, timeMs);
    }

    public static void runOnNetworkThread(Runnable runnable) {
        networkExecutor.execute(logThrowable(runnable));
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * After shutdown the executor rejects new work, and since the field is static final, the
     * pool-based methods cannot be used again in this process.
     */
    public static void shutdown() {
        networkExecutor.shutdown();
    }

    public static ScheduledFuture<?> scheduleTask(Runnable task, long initialDelay, long delay, TimeUnit unit) {
        // Each run starts a fixed delay after the previous one ends; if a run throws, the rethrow
        // stops all later runs.
        return networkExecutor.scheduleWithFixedDelay(logThrowable(task), initialDelay, delay, unit);
    }

    public static ScheduledFuture<?> scheduleOnce(Runnable task, long delay, TimeUnit unit) {
        return networkExecutor.schedule(logThrowable(task), delay, unit);
    }

    private static Runnable logThrowable(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                Timber.e(t, "Uncaught throwable on network thread");
                // The executor stores the rethrown throwable in the task's future, where get()
                // reports it.
                throw t; // re-throw to preserve default behavior
            }
        };
    }

    private static ThreadFactory createNetworkThreadFactory() {
        return task -> {
            Thread thread = new Thread(task,
                    "VodkaNetwork-" + networkThreadId.getAndIncrement());
            // Daemon threads do not keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        };
    }

    private static ScheduledThreadPoolExecutor createNetworkExecutor() {
        // Create a dedicated ScheduledThreadPoolExecutor for centralized task management
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
                NETWORK_THREAD_COUNT,
                createNetworkThreadFactory());
        // Enable automatic removal of cancelled tasks from the work queue
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }
}
