/*
 * Runnable whose only work is asking the connection's request sender for a sync; it holds no state
 * besides the connection.
 */
package com.apptimize;

/**
 * After the stored metadata was processed (start, experiments enabled or disabled): asks the server for newer metadata.
 */
final class ProcessExperimentsRunnable implements Runnable {
    private final Connection connection;

    ProcessExperimentsRunnable(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.requestSender.requestSync();
    }
}
