package com.apptimize;

class NotifyListenersRunnable implements Runnable {
    final ResultsDispatchTask dispatchTask;

    NotifyListenersRunnable(ResultsDispatchTask dispatchTask) {
        this.dispatchTask = dispatchTask;
    }

    @Override
    public void run() {
        boolean controlFlag = SyncResponse.controlFlag;
        for (ResultsListener resultsListener : dispatchTask.owner.observers) {
            resultsListener.onResultsChanged(dispatchTask.owner.getState(), dispatchTask.newResultsV3);
            if (controlFlag) {
                break;
            }
        }
    }
}
