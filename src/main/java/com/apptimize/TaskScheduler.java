/*
 * Debounces a task over a ScheduledExecutorService: each scheduleAfter cancels the pending run,
 * without interrupting one already running, and schedules a fresh run. Calls 100 ms apart with a
 * 500 ms delay therefore run the task once, 500 ms after the last call.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs a task once after a delay; a new request replaces one still waiting. */
final class TaskScheduler {
    private final Runnable task;
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> pending;

    TaskScheduler(Runnable task, ScheduledExecutorService executor) {
        this.task = task;
        this.executor = executor;
    }

    synchronized void scheduleAfter(long millis) {
        if (pending != null) {
            pending.cancel(false);
        }
        pending = executor.schedule(task, millis, TimeUnit.MILLISECONDS);
    }
}
