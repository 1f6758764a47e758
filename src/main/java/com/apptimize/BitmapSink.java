package com.apptimize;

/**
 * One step that prepares new metadata before it is processed (counters, segment lists, images);
 * it runs whenDone when it is finished.
 */
public interface BitmapSink {
    /** Prepares metadata that has just come in; may finish later on another thread. */
    void prepare(Experiment experiment, Runnable whenDone);

    /** Prepares metadata that is processed again; finishes before it returns. */
    void prepareNow(Experiment experiment, Runnable whenDone);
}
