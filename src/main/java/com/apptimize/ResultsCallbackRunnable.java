/*
 * A deferred task that applies a ResultsV3 to a Connection and then runs a completion callback.
 * The callback runs only if applyExperiments returns normally.
 */
package com.apptimize;

class ResultsCallbackRunnable implements Runnable {
    final Connection connection;
    /**
     * Passed unchanged as the first argument to applyExperiments.
     */
    final boolean needAttributesUpdateEntry;
    final ResultsV3 resultsV3;
    final Runnable completionCallback;

    ResultsCallbackRunnable(Connection connection,
                            boolean needAttributesUpdateEntry,
                            ResultsV3 resultsV3,
                            Runnable completionCallback) {
        this.connection = connection;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        connection.applyExperiments(needAttributesUpdateEntry, resultsV3);
        completionCallback.run();
    }
}
