/*
 * Reloads the state of the timer named by key and compares the reloaded timestamp with the one
 * another process announced, logging both values when they differ.
 */
package com.apptimize;

/**
 * Run a while after another process announced a saved state that differed from the one loaded here: loads it again
 * and warns if it still differs.
 */
final class ScheduledUpdateTask implements Runnable {
    final ServiceBridge bridge;
    final String key;
    final long expected;
    final long loaded;

    ScheduledUpdateTask(ServiceBridge bridge, String key, long expected, long loaded) {
        this.bridge = bridge;
        this.key = key;
        this.expected = expected;
        this.loaded = loaded;
    }

    @Override
    public void run() {
        BitmapListener state = bridge.manager.getTimer(key).getState();
        long actual;
        // Refresh and read happen under the state's lock, so as long as other writers lock the
        // same object, the value read is the one this refresh loaded.
        synchronized (state) {
            state.refresh();
            actual = state.getTimestamp();
        }
        if (actual != expected) {
            ApptimizeLogger.warning(ServiceBridge.TAG, key + ": " + expected + " != " + actual);
        }
    }
}
