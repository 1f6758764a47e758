/*
 * Defers the bitmap loader's load call until the runnable is executed.
 */
package com.apptimize;

/**
 * Runnable that starts the loader.
 */
class DeferredRunTask implements Runnable {
    final BitmapLoader loader;

    DeferredRunTask(BitmapLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.load();
    }
}
