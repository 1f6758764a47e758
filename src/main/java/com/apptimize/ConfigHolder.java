/*
 * Lazy process-wide singleton: the first getInstance starts a named HandlerThread, whose looper
 * serves the cross-process handlers for the rest of the process. The start passes its event source
 * and callback host through setup. A caller that asks before setup gets a fresh EventSource, or a
 * CallbackHost on a new single-thread executor, and later calls keep returning that object unless
 * setup replaces it.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executors;

/**
 * Process-wide holder of what the cross-process messaging needs: the looper its handlers run on, and the event
 * source and callback host that the library's service uses.
 */
final class ConfigHolder {
    private static ConfigHolder instance;

    private final HandlerThread thread;
    private EventSource eventSource;
    private CallbackHost callbackHost;

    private ConfigHolder() {
        // Started at once so that getLooper has a looper to return; HandlerThread.getLooper waits
        // until the thread has prepared it.
        thread = new HandlerThread(ConfigHolder.class.getSimpleName());
        thread.start();
    }

    /**
     * Synchronized on the class, so two threads cannot each create an instance and start two
     * threads.
     */
    static synchronized ConfigHolder getInstance() {
        if (instance == null) {
            instance = new ConfigHolder();
        }
        return instance;
    }

    Looper getLooper() {
        return thread.getLooper();
    }

    /**
     * Called by the start with this process's event source and callback host.
     */
    synchronized void setup(EventSource eventSource, CallbackHost callbackHost) {
        this.eventSource = eventSource;
        this.callbackHost = callbackHost;
    }

    synchronized EventSource getEventSource() {
        if (eventSource == null) {
            eventSource = new EventSource();
        }
        return eventSource;
    }

    synchronized CallbackHost getCallbackHost() {
        if (callbackHost == null) {
            callbackHost = new CallbackHost(Executors.newSingleThreadExecutor());
        }
        return callbackHost;
    }
}
