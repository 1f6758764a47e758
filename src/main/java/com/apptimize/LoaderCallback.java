/*
 * Relays each background bitmap load result, success or failure, to the BitmapCache together with
 * the generation number it was given. The cache decides what to do with it.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Receives the results of the BitmapLoader's background loads for the BitmapCache.
 */
final class LoaderCallback {
    final BitmapCache cache;

    LoaderCallback(BitmapCache cache) {
        this.cache = cache;
    }

    void onLoaded(URI uri, Bitmap bitmap, int generation) {
        cache.onBitmapLoaded(uri, bitmap, generation);
    }

    void onFailed(URI uri, int generation) {
        cache.onBitmapFailed(uri, generation);
    }
}
