/*
 * Maps between URIs and drawables for image changes, using the BitmapCache's two maps under the
 * cache's lock. toDrawable returns a drawable the cache already has. On a miss for an
 * android.resource URI, it resolves the path to a resource id, loads that resource from the
 * cache's Resources, and records the drawable-to-URI mapping so toUri can answer for it later.
 */
package com.apptimize;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * The DrawableUriBridge used to apply image changes: drawables the BitmapCache has loaded, and local
 * resources (android.resource://package/type/name or android.resource://package/id) from the app's Resources.
 */
final class BitmapSource implements DrawableUriBridge {
    final BitmapCache cache;

    BitmapSource(BitmapCache cache) {
        this.cache = cache;
    }

    @Override
    public URI toUri(Drawable drawable) {
        synchronized (cache) {
            return cache.urisByDrawable.get(drawable);
        }
    }

    @Override
    public Drawable toDrawable(URI uri) {
        // Only the lookups hold the lock. The resource load below runs outside it, and the lock is
        // taken again just to record the mapping.
        synchronized (cache) {
            Drawable drawable = cache.drawablesByUri.get(uri);
            if (drawable != null || !ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
                return drawable;
            }
        }
        int id = resourceId(uri);
        if (id == 0) {
            return null;
        }
        Drawable drawable = getResources().getDrawable(id, null);
        synchronized (cache) {
            // Only urisByDrawable is filled, not drawablesByUri, so a later toDrawable for the
            // same URI loads a new drawable and records that one too.
            cache.urisByDrawable.put(drawable, uri);
        }
        return drawable;
    }

    private int resourceId(URI uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        String[] segments = path.startsWith("/") ? path.substring(1).split("/") : path.split("/");
        try {
            if (segments.length == 1) {
                return Integer.parseInt(segments[0]);
            }
            if (segments.length == 2) {
                return getResources().getIdentifier(segments[1], segments[0], uri.getAuthority());
            }
        } catch (NumberFormatException e) {
            ApptimizeLogger.warningTaggedThrowable(BitmapCache.TAG, uri.toString(), e);
        }
        // Other segment counts and a single segment that isn't a number end here with 0.
        // getIdentifier also returns 0 for an unknown name, and toDrawable treats 0 as no
        // drawable.
        return 0;
    }

    @Override
    public void releaseDrawable(Drawable drawable) {
        // The cache keeps its drawables by URI for as long as it lives; nothing to release here.
    }

    @Override
    public Resources getResources() {
        return cache.getResources();
    }
}
