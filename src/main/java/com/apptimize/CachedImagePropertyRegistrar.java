/*
 * Adds one binding to the resolver for the property named by the second entry of
 * ImagePropertyRegistrar.KEYS. The value is read as a string, turned into a drawable through a
 * listener from the bitmap cache, and read from and written to the view's background.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Registers the background image of views, given as a URI of an image the bitmap cache loaded.
 */
final class CachedImagePropertyRegistrar {
    static void register(PropertyResolver resolver, BitmapCache cache) {
        resolver.addBinding(ViewBinding.create(ImagePropertyRegistrar.KEYS[1], BindingKind.STRING,
                Loader.forMapper(cache.createListener()),
                PropertyAdapter.of(View.class,
                        (View view) -> view.getBackground(),
                        (View view, Drawable value) -> view.setBackground(value))));
    }
}
