/*
 * A process-wide static queue: post appends under the class lock, and flush takes a snapshot,
 * clears the queue and runs each task through Flags.runGuarded.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Work held until the dashboard acknowledges the session; {@link #flush()} runs it.
 */
final class Dispatcher {
    private static final List<Runnable> pending = new ArrayList<Runnable>();

    private Dispatcher() {
    }

    static synchronized void post(Runnable runnable) {
        pending.add(runnable);
    }

    static void flush() {
        List<Runnable> tasks;
        synchronized (Dispatcher.class) {
            // Copying and clearing under the lock, then running the tasks outside it, lets a task
            // post new work without deadlock; that work waits for the next flush.
            tasks = new ArrayList<Runnable>(pending);
            pending.clear();
        }
        for (Runnable task : tasks) {
            Flags.runGuarded(ApptimizeSession.LOG_TAG, task);
        }
    }
}
