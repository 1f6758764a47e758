/*
 * Builds one FetchCallback for the current selector generation and the connection's experiment
 * list. It runs that callback at once on this thread when immediate is set and every image is
 * already in the bitmap cache; otherwise it hands the callback to fetchAll to run after the
 * fetches.
 */
package com.apptimize;

import java.util.List;

/**
 * Takes the running experiments' visual changes from the connection and has their images fetched;
 * then they are applied. When {@code immediate} and the images are all cached, they are applied at once.
 */
final class CallbackToken implements Runnable {
    private final ActivityViewTracker tracker;
    private final boolean immediate;

    CallbackToken(ActivityViewTracker tracker, boolean immediate) {
        this.tracker = tracker;
        this.immediate = immediate;
    }

    @Override
    public void run() {
        final List<UpdateBundle> experiments = tracker.connection.getExperiments();
        // The generation is read when this token runs, so the callback is tied to the selection
        // state of that moment.
        final ActivityViewTracker.FetchCallback callback = new ActivityViewTracker.FetchCallback(tracker, tracker.selector.getGeneration(), experiments);
        if (immediate && tracker.bitmapCache.isCached(experiments)) {
            callback.run();
        } else {
            tracker.bitmapCache.fetchAll(experiments, callback);
        }
    }
}
