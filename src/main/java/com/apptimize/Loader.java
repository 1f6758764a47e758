/*
 * Converts image property values between URI strings and Drawables, with the DrawableUriBridge
 * doing the lookup in both directions. Instances are made only through forMapper.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Converts an image property's value (a URI string) to a Drawable and back through a DrawableUriBridge.
 */
final class Loader implements TypeConverter<String, Drawable> {
    private final DrawableUriBridge bridge;

    private Loader(DrawableUriBridge bridge) {
        this.bridge = bridge;
    }

    static Loader forMapper(DrawableUriBridge bridge) {
        return new Loader(bridge);
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<? extends Drawable> getTargetType() {
        return Drawable.class;
    }

    @Override
    public Drawable decode(String value) {
        try {
            // A string that is not a valid URI, such as one containing a space, fails with
            // ApplyException.
            return bridge.toDrawable(new URI(value));
        } catch (URISyntaxException e) {
            throw new ApplyException(e);
        }
    }

    @Override
    public String encode(Drawable value) {
        try {
            URI uri = bridge.toUri(value);
            // A Drawable the bridge cannot map to a URI encodes as null rather than failing.
            return uri == null ? null : uri.toString();
        } catch (URISyntaxException e) {
            throw new ApplyException(e);
        }
    }
}
