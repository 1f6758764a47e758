/*
 * Wraps every post so the runnable runs on the executor inside Flags.runGuarded. The tag is the
 * event type's key or the diagnostic's name, and both public overloads end in the private one.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Runs the library's internal callbacks (one per event kind) on its executor, each guarded.
 */
class CallbackHost {
    private final Executor executor;

    CallbackHost(Executor executor) {
        this.executor = executor;
    }

    void post(EventType type, Runnable runnable) {
        post(type.getKey(), runnable);
    }

    void post(DiagnosticEvent event, Runnable runnable) {
        post(event.name(), runnable);
    }

    private void post(final String tag, final Runnable runnable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Flags.runGuarded(tag, runnable);
            }
        });
    }
}
