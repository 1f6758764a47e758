package com.apptimize;

/**
 * Listener that is notified on start and on stop
 */
public interface StartStopListener {

    /**
     * Called on start
     */
    public void start();

    /**
     * Called on stop
     */
    public void stop();

}
