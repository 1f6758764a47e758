/*
 * Runs the completion callback at once on the calling thread for both prepare and prepareNow, and
 * does nothing with the experiment.
 */
package com.apptimize;

public class ImmediateExecutor implements BitmapSink {
    @Override
    public void prepareNow(Experiment experiment, Runnable whenDone) {
        whenDone.run();
    }

    @Override
    public void prepare(Experiment experiment, Runnable whenDone) {
        whenDone.run();
    }
}
