/*
 * Runs one step of a chain of BitmapSink preparers. The head's prepareNow gets a continuation that
 * wraps the rest of the chain plus the callback.
 */
package com.apptimize;

/**
 * Runs the preparer chain at once over metadata that is processed again, then the callback.
 */
final class ListenerCallbackRunnable implements Runnable {
    private final LinkedNode<BitmapSink> listeners;
    private final Runnable callback;
    private final Experiment experiment;

    ListenerCallbackRunnable(LinkedNode<BitmapSink> listeners, Runnable callback, Experiment experiment) {
        this.listeners = listeners;
        this.callback = callback;
        this.experiment = experiment;
    }

    @Override
    public void run() {
        // A null node marks the end of the chain; the callback then runs directly on the calling
        // thread.
        if (listeners == null) {
            callback.run();
            return;
        }
        listeners.getValue().prepareNow(experiment, ExperimentSyncManager.wrapCallback(experiment, listeners.getNext(), callback));
    }
}
