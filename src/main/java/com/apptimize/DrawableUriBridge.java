package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A pair of methods to bridge Drawable to/from URI.
 */
public interface DrawableUriBridge {
    /**
     * Convert Drawable to a URI.
     *
     * @param drawable The Drawable that should be converted to a URI.
     * @return The URI that represents the given input Drawable.
     * @throws URISyntaxException If the created URI would be invalid.
     */
    URI toUri(Drawable drawable) throws URISyntaxException;

    /**
     * Convert URI to a Drawable.
     *
     * @param apptimizeDrawableUri the URI that should be converted to Drawable.
     * @return The Drawable that this URI represents.
     */
    Drawable toDrawable(URI apptimizeDrawableUri);

    /**
     * Mark a Drawable instance as not needed anymore.
     *
     * @param drawable A Drawable instance that should be marked as not needed anymore.
     */
    void releaseDrawable(Drawable drawable);

    /**
     * @return Resources that should be used for the local resources.
     */
    Resources getResources();
}
