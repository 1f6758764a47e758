/*
 * When run, wraps itself in a ForwardingRunnable and hands that to dispatcher.runSafely;
 * dispatcher and runnable are package-visible final fields.
 */
package com.apptimize;

/**
 * A runnable handed to a view or run at once on the UI thread: runs it as the dispatcher's own work.
 */
final class DispatchTask implements Runnable {
    final UiDispatcher dispatcher;
    final Runnable runnable;

    DispatchTask(UiDispatcher dispatcher, Runnable runnable) {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        dispatcher.runSafely(new ForwardingRunnable(this));
    }
}
