/*
 * Adapts a Runnable to ActivityCallback: run ignores the activity and calls the runnable on
 * whichever thread invokes it.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Runs a plain {@link Runnable} as an {@link ActivityCallback}; the activity is not needed.
 */
final class RunnableCallback implements ActivityCallback {
    final UiDispatcher dispatcher;
    final Runnable runnable;

    RunnableCallback(UiDispatcher dispatcher, Runnable runnable) {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void run(Activity activity) {
        // Exceptions thrown by the runnable reach the caller of run.
        runnable.run();
    }
}
