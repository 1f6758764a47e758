/*
 * Increments the shared Counter for each experiment and then continues the chain by running
 * whenDone, in the same way on both the deferred and the immediate path.
 */
package com.apptimize;

/**
 * The first preparer: counts each metadata that is about to be processed.
 */
final class CounterSource implements BitmapSink {
    private final Counter counter;

    CounterSource(Counter counter) {
        this.counter = counter;
    }

    @Override
    public void prepare(Experiment experiment, Runnable whenDone) {
        counter.increment();
        whenDone.run();
    }

    @Override
    public void prepareNow(Experiment experiment, Runnable whenDone) {
        counter.increment();
        whenDone.run();
    }
}
