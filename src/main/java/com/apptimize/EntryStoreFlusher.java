/*
 * The two write timings for log records; the enum holds no behaviour of its own.
 */
package com.apptimize;

/** When a record added to the event log is written to storage: at once, or with the next flush. */
enum EntryStoreFlusher {
    IMMEDIATE,
    DEFERRED
}
