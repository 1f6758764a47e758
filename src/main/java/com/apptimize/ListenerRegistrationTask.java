/*
 * Calls onFinished on every ResultsListener in the manager's observers, in that collection's
 * iteration order, on whatever thread runs the task.
 */
package com.apptimize;

/**
 * Tells the sync manager's observers that processing has finished.
 */
final class ListenerRegistrationTask implements Runnable {
    private final ExperimentSyncManager manager;

    ListenerRegistrationTask(ExperimentSyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (ResultsListener listener : manager.observers) {
            listener.onFinished();
        }
    }
}
