package com.apptimize;

/**
 * Uploads the pending events and stats of the connection, on the worker thread (the event log and the stats
 * are read and acknowledged there).
 */
final class UploadRunnable implements Runnable {
    private final Connection connection;

    UploadRunnable(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.getEnvironment().getWorkerThread().post(new Runnable() {
            @Override
            public void run() {
                Flags.runGuarded(Connection.logTag, new Runnable() {
                    @Override
                    public void run() {
                        connection.sendPendingRequests();
                    }
                });
            }
        });
    }
}
