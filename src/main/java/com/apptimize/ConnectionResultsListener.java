/*
 * Relays results-listener callbacks to a Connection: results go to finishRefresh, and completion
 * schedules a sync and an upload, then notifies that experiments were processed.
 */
package com.apptimize;

class ConnectionResultsListener implements ResultsListener {
    @Override
    public void onResults(boolean noRecord, ResultsV3 results) {
        connection.finishRefresh(noRecord, results);
    }

    @Override
    public void onFinished() {
        connection.scheduleSync();
        connection.scheduleUpload();
        connection.notifyExperimentsProcessed();
    }

    final Connection connection;

    ConnectionResultsListener(Connection connection) {
        this.connection = connection;
    }
}
