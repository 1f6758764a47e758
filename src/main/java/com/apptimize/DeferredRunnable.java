package com.apptimize;

class DeferredRunnable implements Runnable {
    final Connection outer;

    DeferredRunnable(Connection outer) {
        this.outer = outer;
    }

    @Override
    public void run() { 
        Flags.runGuarded(Connection.logTag, new DeferredTask(this));
    }
}
