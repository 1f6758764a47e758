/*
 * Both data-set events are handled the same way. Each one hands a new AdapterViewRunnable for the
 * monitor to the dispatcher's execute, instead of acting on the monitor inside the observer
 * callback.
 */
package com.apptimize;

import android.database.DataSetObserver;

/**
 * Watches an adapter view's data: when it changes, the view's monitor rebuilds its rows.
 */
final class AdapterViewWatcher extends DataSetObserver {
    private final UiDispatcher dispatcher;
    private final AdapterViewMonitor monitor;

    AdapterViewWatcher(UiDispatcher dispatcher, AdapterViewMonitor monitor) {
        this.dispatcher = dispatcher;
        this.monitor = monitor;
    }

    @Override
    public void onChanged() {
        dispatcher.execute(new AdapterViewRunnable(this, monitor));
    }

    @Override
    public void onInvalidated() {
        dispatcher.execute(new AdapterViewRunnable(this, monitor));
    }
}
