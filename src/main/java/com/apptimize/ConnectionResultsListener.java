package com.apptimize;

class ConnectionResultsListener implements ResultsListener {
    @Override
    public void onResults(boolean flag, ResultsV3 results) {
        connection.finishRefresh(flag, results);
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
