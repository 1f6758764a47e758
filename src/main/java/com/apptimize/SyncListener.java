/*
 * Volatile holder for the event log's EntryStore; getStore returns null until register has been
 * called.
 */
package com.apptimize;

/** Holds the event log once it is made, for those that flush or upload it later. */
final class SyncListener {
    private volatile EntryStore store;

    void register(EntryStore store) {
        this.store = store;
    }

    EntryStore getStore() {
        return store;
    }
}
