package com.apptimize;

class AdapterViewRunnable implements java.lang.Runnable {
    final AdapterViewMonitor adapterViewNode;
    final AdapterViewWatcher outer;

    AdapterViewRunnable(AdapterViewWatcher outer, AdapterViewMonitor adapterViewNode) {
        this.outer = outer;
        this.adapterViewNode = adapterViewNode;
    }

    public void run() {
        this.adapterViewNode.refresh();
    }
}
