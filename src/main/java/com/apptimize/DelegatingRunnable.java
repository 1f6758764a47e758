/*
 * Runnable that flushes the given activity tracker on whichever thread or executor runs it.
 */
package com.apptimize;

@SuppressWarnings("WeakerAccess")
class DelegatingRunnable implements Runnable {

    final ActivityTracker tracker;

    DelegatingRunnable(final ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.flush();
    }
}
