/*
 * Runs a DeferredTask built from this runnable through Flags.runGuarded, using the connection's
 * log tag.
 */
package com.apptimize;

class DeferredRunnable implements Runnable {
    final Connection connection;

    DeferredRunnable(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void run() { 
        // The task receives this runnable, which gives it access to the connection.
        Flags.runGuarded(Connection.logTag, new DeferredTask(this));
    }
}
