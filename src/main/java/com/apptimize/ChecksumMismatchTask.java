/*
 * Looks up the timer stored under key in the handler's store and calls refresh on its state, so
 * this process reloads that state rather than keeping the copy whose checksum differed.
 */
package com.apptimize;

/**
 * Run in the service's process when a change sent by another process gave another checksum here: loads the state
 * anew.
 */
final class ChecksumMismatchTask implements Runnable {
    final ProcessSyncHandler handler;
    final String key;
    final String name;
    final Object[] args;
    final long expected;
    final long actual;

    ChecksumMismatchTask(ProcessSyncHandler handler, String key, String name, Object[] args, long expected,
                         long actual) {
        this.handler = handler;
        this.key = key;
        this.name = name;
        this.args = args;
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public void run() {
        handler.store.getTimer(key).getState().refresh();
    }
}
