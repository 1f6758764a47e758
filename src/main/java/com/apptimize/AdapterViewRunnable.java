package com.apptimize;

class AdapterViewRunnable implements java.lang.Runnable {
    final AdapterViewMonitor adapterViewNode;
    final AdapterViewWatcher watcher;

    AdapterViewRunnable(AdapterViewWatcher watcher, AdapterViewMonitor adapterViewNode) {
        this.watcher = watcher;
        this.adapterViewNode = adapterViewNode;
    }

    public void run() {
        this.adapterViewNode.refresh();
    }
}
