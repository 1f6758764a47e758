package com.apptimize;

/**
 * Runs the preparer chain at once over metadata that is processed again, then the callback.
 */
final class ListenerCallbackRunnable implements Runnable {
    private final LinkedNode<BitmapSink> listeners;
    private final Runnable callback;
    private final Experiment success;

    ListenerCallbackRunnable(LinkedNode<BitmapSink> listeners, Runnable callback, Experiment success) {
        this.listeners = listeners;
        this.callback = callback;
        this.success = success;
    }

    @Override
    public void run() {
        if (listeners == null) {
            callback.run();
            return;
        }
        listeners.getValue().prepareNow(success, ExperimentSyncManager.wrapCallback(success, listeners.getNext(), callback));
    }
}
