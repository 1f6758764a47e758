/*
 * Parses a stored string into a JSONArray; malformed text throws JSONException.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/** Reads a stored JSON array. */
final class JsonArrayParser implements ValueParser<JSONArray> {
    @Override
    public JSONArray parse(String value) throws JSONException {
        return new JSONArray(value);
    }
}
