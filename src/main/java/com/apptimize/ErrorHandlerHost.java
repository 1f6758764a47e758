/*
 * Only holds a final reference to a Persister queue, set once at construction.
 */
package com.apptimize;

/** Holds the write-behind queue of the event log that a FlushRunnable flushes. */
final class ErrorHandlerHost {
    final Persister queue;

    ErrorHandlerHost(Persister queue) {
        this.queue = queue;
    }
}
