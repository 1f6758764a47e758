/*
 * Its only work is store.markReady(); the readiness it signals comes from where it is queued,
 * behind the earlier records.
 */
package com.apptimize;

/** Marks an EntryStore ready once the records queued before it are handled. */
final class ScheduleTask implements Runnable {
    private final EntryStore store;

    ScheduleTask(EntryStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.markReady();
    }
}
