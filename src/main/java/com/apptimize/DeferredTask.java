/*
 * When run, asks the connection held by the given DeferredRunnable to save the user identity.
 */
package com.apptimize;

/**
 * Writes the current user onto the stored metadata record (a new record is stored without one).
 */
final class DeferredTask implements Runnable {
    private final DeferredRunnable runnable;

    DeferredTask(DeferredRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.connection.saveUserIdentity();
    }
}
