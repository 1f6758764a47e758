/*
 * Registers a string-typed image binding for image views: the value goes through a loader built
 * from the bitmap cache's listener, reading gives the view's current drawable, and writing sets
 * only a drawable that is not null.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Registers the image of image views, given as a URI of an image the bitmap cache loaded.
 */
final class ImagePropertyRegistrar {
    /** The properties whose values are image URIs. */
    static final String[] KEYS = {"image", "backgroundImage"};

    static void register(PropertyResolver resolver, Resources resources, BitmapCache cache) {
        // Only the first key is registered here, with the cache's listener as the value loader.
        resolver.addBinding(ViewBinding.create(KEYS[0], BindingKind.STRING, Loader.forMapper(cache.createListener()),
                PropertyAdapter.of(ImageView.class,
                        (ImageView view) -> view.getDrawable(),
                        (ImageView view, Drawable value) -> {
                            if (value != null) { // an image not loaded leaves the view as the app set it
                                view.setImageDrawable(value);
                            }
                        })));
    }
}
