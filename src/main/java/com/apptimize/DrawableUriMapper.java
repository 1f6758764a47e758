/*
 * Records every URI requested through toDrawable and answers each request with the same one-pixel
 * ALPHA_8 placeholder drawable, so callers collect the wanted URIs without loading any image.
 * getUris returns a copy of the record and clearUris empties it, and these three methods share the
 * instance monitor. The reverse conversions, toUri and releaseDrawable, throw
 * UnsupportedOperationException.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

class DrawableUriMapper implements DrawableUriBridge {
    final BitmapCache bitmapCache;
    private List<URI> uris;
    private Bitmap placeholderBitmap;
    private BitmapDrawable placeholderDrawable;

    public synchronized void clearUris() {
        uris.clear();
    }

    public synchronized List<URI> getUris() {
        // A copy lets callers iterate while toDrawable keeps adding.
        return new ArrayList<>(uris);
    }

    @Override
    public void releaseDrawable(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI toUri(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Drawable toDrawable(URI uri) {
        // Duplicates are kept, so requesting one URI twice records it twice.
        uris.add(uri);

        return placeholderDrawable;
    }

    @Override
    public Resources getResources() {
        return bitmapCache.getResources();
    }

    DrawableUriMapper(BitmapCache bitmapCache) {
        this.bitmapCache = bitmapCache;
        this.uris = new ArrayList<>();
        this.placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // getResources reads bitmapCache, so that field must be assigned before this line.
        this.placeholderDrawable = new BitmapDrawable(getResources(), placeholderBitmap);
    }
}
