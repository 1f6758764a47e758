/*
 * A numeric binding kind that carries its format map as given. getFormat returns the same
 * JSONObject, not a copy.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The codec of a numeric property whose allowed values are named in a format map (name -> value).
 */
final class NumberCodec extends BindingKind<Number> {
    private final JSONObject format;

    NumberCodec(JSONObject format) {
        super(Number.class);
        this.format = format;
    }

    JSONObject getFormat() {
        return format;
    }
}
