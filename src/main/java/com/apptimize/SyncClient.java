/*
 * Fans out state-change notifications: sync runs every registered listener on the calling thread,
 * in the order they were added. The copy-on-write list lets a listener be added while a sync is
 * iterating.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners (the view tracker's) that the experiment state changed, in this or another
 * process, so that they re-read it.
 */
final class SyncClient {
    private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void sync() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
