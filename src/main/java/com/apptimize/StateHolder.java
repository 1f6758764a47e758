/*
 * Keeps one SyncRecord in memory and mirrors it to a DataStore's key-value side, under a key
 * chosen by mode. The constructor loads the stored record, and setRecord replaces it, writing
 * through unless the holder is in-memory. persist encodes the record as JSON and writes it in one
 * batch, and refresh discards the in-memory copy in favour of what the store holds. Every method
 * that touches the record is synchronized on the holder, so a reader never sees a half-replaced
 * record.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current metadata record and keeps it in a data store, so that it outlives the process.
 */
final class StateHolder {
    private static final String TAG = StateHolder.class.getSimpleName();

    private final DataStore store;
    private final Config config;
    private final boolean inMemory;
    private final String key;
    private SyncRecord record;

    /**
     * @param inMemory true: a new record stays in memory until persist() (refresh() drops it);
     *                 false: each new record is written to the store at once.
     */
    StateHolder(DataStore store, Config config, boolean inMemory) {
        this.store = store;
        this.config = config;
        this.inMemory = inMemory;
        // The two modes use separate keys, so a holder in one mode never overwrites the record
        // kept by the other.
        this.key = inMemory ? "previewRecord" : "record";
        this.record = read();
    }

    synchronized SyncRecord getRecord() {
        return record;
    }

    synchronized void setRecord(SyncRecord record) {
        this.record = record;
        if (!inMemory) {
            persist();
        }
    }

    /** Re-reads the record from the store: drops a record not persisted, takes one another process wrote. */
    synchronized void refresh() {
        record = read();
    }

    /** Writes the current record to the store. */
    synchronized void persist() {
        String encoded = null;
        // A null record is written as a removal of the key, so persisting null clears the stored
        // record.
        if (record != null) {
            try {
                encoded = record.toJson().toString();
            } catch (JSONException e) {
                ApptimizeLogger.warningThrowable(TAG, "", e);
                // On an encoding failure nothing is written and the stored value stays as it was.
                return;
            }
        }
        StorageBatch batch = store.getStorage().openBatch();
        try {
            if (encoded != null) {
                batch.put(key, encoded);
            } else {
                batch.remove(key);
            }
            // commit only marks the batch successful; close, which runs even if put or remove
            // throws, ends the transaction and keeps the writes only when commit came first.
            batch.commit();
        } finally {
            batch.close();
        }
    }

    private SyncRecord read() {
        String encoded;
        StorageCursor cursor = store.getStorage().openCursor();
        try {
            encoded = cursor.getValue(key);
            cursor.flush();
        } finally {
            // The cursor is cleared even if reading throws, which ends its transaction.
            cursor.clear();
        }
        if (encoded == null) {
            return null;
        }
        try {
            return SyncRecord.fromJson(new JSONObject(encoded), config);
        } catch (JSONException e) {
            ApptimizeLogger.warningThrowable(TAG, "", e);
            return null;
        }
    }
}
