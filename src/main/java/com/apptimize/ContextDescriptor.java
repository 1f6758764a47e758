/*
 * Holds a context name, its value and the update bundles behind it, and rebuilds all three from
 * JSON.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A named context value and the update bundles it came from; ContextJson is its JSON form. */
final class ContextDescriptor {
    final String name;
    final Object value;
    final List<UpdateBundle> sources;

    ContextDescriptor(String name, Object value, List<UpdateBundle> sources) {
        this.name = name;
        this.value = value;
        this.sources = sources;
    }

    /** Reads what ContextJson writes. */
    static ContextDescriptor fromJson(JSONObject json) throws JSONException {
        // Name and value are optional and read as null when absent, but a missing sources array
        // throws JSONException, so the whole descriptor fails to load.
        return new ContextDescriptor(json.optString(ContextJson.strings[1], null), json.opt(ContextJson.strings[0]),
                UpdateBundle.fromJsonArray(json.getJSONArray(ContextJson.strings[2])));
    }
}
