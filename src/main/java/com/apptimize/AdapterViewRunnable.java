/*
 * A Runnable that refreshes an adapter-view monitor when it is run.
 */
package com.apptimize;

class AdapterViewRunnable implements java.lang.Runnable {
    final AdapterViewMonitor monitor;
    final AdapterViewWatcher watcher;

    AdapterViewRunnable(AdapterViewWatcher watcher, AdapterViewMonitor monitor) {
        this.watcher = watcher;
        this.monitor = monitor;
    }

    public void run() {
        // run uses only the monitor. The watcher is kept but plays no part here.
        this.monitor.refresh();
    }
}
