/*
 * Adds a "visibility" binding for every View; its codec maps the names visible, invisible and gone
 * to the matching View constants.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the visibility property of views (visible, invisible, gone).
 */
final class VisibilityPropertyRegistrar {
    static void register(PropertyResolver resolver) {
        final JSONObject format = new JSONObject();
        try {
            format.put("visible", View.VISIBLE);
            format.put("invisible", View.INVISIBLE);
            format.put("gone", View.GONE);
        } catch (JSONException e) {
            // put with a literal key and an int value does not fail here, so the checked exception
            // is rethrown as an unchecked one.
            throw new IllegalStateException(e);
        }
        resolver.addBinding(ViewBinding.createFromClass("visibility", new NumberCodec(format), View.class));
    }
}
