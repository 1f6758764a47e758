/*
 * Runs at most once per generation: the list is removed from the cache's map before any callback
 * runs, so a second run for the same generation finds null and does nothing, and no callback fires
 * twice.
 */
package com.apptimize;

import java.util.List;

/**
 * Runs the callbacks waiting for one generation of image fetches, once all its images are in.
 */
final class Callback implements Runnable {
    final BitmapCache cache;
    final int generation;

    Callback(BitmapCache cache, int generation) {
        this.cache = cache;
        this.generation = generation;
    }

    @Override
    public void run() {
        List<Runnable> callbacks = cache.callbacksByGeneration.remove(generation);
        if (callbacks == null) {
            return;
        }
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }
}
