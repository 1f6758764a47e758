/*
 * Walks the preparer chain through each preparer's prepare. The continuation is built by
 * ExperimentSyncManager.createListenerRunnable, so the handler runs only once the chain is used
 * up.
 */
package com.apptimize;

/**
 * Hands new metadata to the first preparer of the chain; the rest of the chain, then the handler, run when it is done.
 */
final class ListenerDispatchRunnable implements Runnable {
    private final LinkedNode<BitmapSink> listeners;
    private final Runnable handler;
    private final Experiment experiment;

    ListenerDispatchRunnable(LinkedNode<BitmapSink> listeners, Runnable handler, Experiment experiment) {
        this.listeners = listeners;
        this.handler = handler;
        this.experiment = experiment;
    }

    @Override
    public void run() {
        // An empty chain runs the handler at once, on the calling thread.
        if (listeners == null) {
            handler.run();
            return;
        }
        listeners.getValue().prepare(experiment, ExperimentSyncManager.createListenerRunnable(experiment, listeners.getNext(), handler));
    }
}
