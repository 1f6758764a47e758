/*
 * Gives each observer of the sync manager the task's new results, together with whether the
 * manager has no current record, and then calls onFinished on that observer.
 */
package com.apptimize;

class NotifyListenersRunnable implements Runnable {
    final ResultsDispatchTask dispatchTask;

    NotifyListenersRunnable(ResultsDispatchTask dispatchTask) {
        this.dispatchTask = dispatchTask;
    }

    @Override
    public void run() {
        // The flag is read once, before the loop, and when it is true only the first observer is
        // notified.
        boolean controlFlag = SyncResponse.controlFlag;
        for (ResultsListener resultsListener : dispatchTask.syncManager.observers) {
            resultsListener.onResults(dispatchTask.syncManager.getCurrentRecord() == null, dispatchTask.newResultsV3);
            resultsListener.onFinished();
            if (controlFlag) {
                break;
            }
        }
    }
}
