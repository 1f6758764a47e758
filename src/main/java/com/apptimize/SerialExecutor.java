/*
 * Wraps each task so that its end, normal or by exception, starts the next one. execute starts the
 * chain only when nothing is active, so at most one task runs on the underlying executor at a
 * time.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/** Runs the tasks handed to it one at a time, in order, on an underlying executor. */
final class SerialExecutor implements Executor {
    private final ExecutorService executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    /**
     * The wrapper currently handed to the executor, or null once the queue has drained; guarded by
     * this object's lock.
     */
    private Runnable active;

    SerialExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(final Runnable task) {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // In a finally block, so the chain goes on even when a task throws.
                    scheduleNext();
                }
            }
        });
        // If a task is already active, the new one waits, and its predecessor's scheduleNext picks
        // it up.
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
