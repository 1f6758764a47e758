/*
 * Its run does nothing; it only fills the completion slot of a fetch whose image the cache keeps.
 */
package com.apptimize;

/**
 * Completion of an image fetch started by a hook (BitmapCache.fetchUri): the image is then in the cache
 * and nothing else waits for it.
 */
final class Callback3 implements Runnable {
    final BitmapCache cache;

    Callback3(BitmapCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
    }
}
