package com.apptimize;

/**
 * Provides empty implementations of the lifecycle callbacks.
 */
public class EmptyListener implements StartStopListener {
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
