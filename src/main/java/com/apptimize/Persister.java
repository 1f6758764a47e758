/*
 * Buffers records in memory and writes them all through one writer from the store's storage. Every
 * method is synchronized, so enqueue waits while a flush is writing. Records are cleared only
 * after the writer was marked successful, and stop flushes once, then refuses further records.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/** The write-behind queue of a DataStore's log: built records wait here until flushed in one transaction. */
final class Persister {
    private static final String TAG = Persister.class.getSimpleName();
    private final DataStore store;
    private final List<ApptimizeSettings> pending = new ArrayList<ApptimizeSettings>();
    private boolean stopped;

    Persister(DataStore store) {
        this.store = store;
    }

    synchronized void enqueue(ApptimizeSettings record) {
        if (!stopped) {
            pending.add(record);
        }
    }

    synchronized int size() {
        return pending.size();
    }

    synchronized void clear() {
        pending.clear();
    }

    /** Writes the queued records to the log and empties the queue. */
    synchronized void flush() {
        if (pending.isEmpty()) {
            return;
        }
        ResultListener writer = store.getStorage().openWriter();
        boolean written = false;
        // If writeTo or setSuccessful throws, the writer is still closed and the records stay
        // queued for the next flush.
        try {
            writeTo(writer);
            writer.setSuccessful();
            written = true;
        } finally {
            writer.close();
            if (written) {
                pending.clear();
            }
        }
    }

    /** Flushes what is queued and takes no more records. */
    synchronized void stop() {
        // Flushing before setting stopped writes everything queued so far; if the flush throws,
        // stopped stays false.
        flush();
        stopped = true;
    }

    synchronized void writeTo(ResultListener writer) {
        for (ApptimizeSettings record : pending) {
            try {
                // A record whose ids fail to serialize is logged and skipped, so it does not block
                // the others, and it still leaves the queue on a successful flush.
                writer.add(record.getIds());
            } catch (JSONException e) {
                ApptimizeLogger.warningThrowable(TAG, "", e);
            }
        }
    }
}
