/*
 * Runnable that, when run, passes a NotifyListenersRunnable built from this task to
 * Flags.runGuarded under the sync manager's log tag. The listener runnable gets the results and
 * sync manager through this task's fields.
 */
package com.apptimize;

class ResultsDispatchTask implements Runnable {

    final ResultsV3 newResultsV3;
    final ExperimentSyncManager syncManager;

    ResultsDispatchTask(final ExperimentSyncManager syncManager, final ResultsV3 newResultsV3) {
        this.syncManager = syncManager;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        Flags.runGuarded(ExperimentSyncManager.logTag, new NotifyListenersRunnable(this));
    }
}
