package com.apptimize;

/**
 * Hands new metadata to the first preparer of the chain; the rest of the chain, then the handler, run when it is done.
 */
final class ListenerDispatchRunnable implements Runnable {
    private final LinkedNode<BitmapSink> listeners;
    private final Runnable handler;
    private final Experiment success;

    ListenerDispatchRunnable(LinkedNode<BitmapSink> listeners, Runnable handler, Experiment success) {
        this.listeners = listeners;
        this.handler = handler;
        this.success = success;
    }

    @Override
    public void run() {
        if (listeners == null) {
            handler.run();
            return;
        }
        listeners.getValue().prepare(success, ExperimentSyncManager.access$200(success, listeners.getNext(), handler));
    }
}
