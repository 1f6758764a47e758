package com.apptimize;

/** Holds the write-behind queue of the event log that a DeferredFlushTask flushes. */
final class UploadScheduler {
    final Persister queue;

    UploadScheduler(Persister queue) {
        this.queue = queue;
    }
}
