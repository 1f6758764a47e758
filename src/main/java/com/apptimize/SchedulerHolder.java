/*
 * Holds three process-wide executors whose threads are daemons, so none of them keeps the process
 * alive: a one-thread scheduler for delayed work, a cached pool for background jobs and a single
 * thread for callbacks. Instances give the current clock time and delayed posts, and schedule
 * wraps a task in a TaskScheduler tied to the shared scheduler thread.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's shared executors, and the scheduler handed out by Config.getScheduler() and
 * Config.getSchedulerFactory(): the time now, delayed posts, and re-armable scheduled tasks.
 */
final class SchedulerHolder {
    /** Delay of a post that runs as soon as possible. */
    static final long DEFAULT = 0L;

    /**
     * One thread, so delayed posts and scheduled tasks run one at a time, and a long task holds up
     * every later one.
     */
    static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, daemonThreads());
    static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool(daemonThreads());
    /**
     * A single thread, so callbacks run in the order they are submitted.
     */
    static final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor(daemonThreads());

    private static ThreadFactory daemonThreads() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    long now() {
        return System.currentTimeMillis();
    }

    void post(long delayMillis, Runnable task) {
        // post(DEFAULT, task) runs the task as soon as the scheduler thread is free.
        scheduler.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    TaskScheduler schedule(Runnable task) {
        return new TaskScheduler(task, scheduler);
    }
}
