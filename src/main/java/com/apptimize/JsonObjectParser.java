/*
 * Parses a stored string into a JSONObject; malformed text throws JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads a stored JSON object. */
final class JsonObjectParser implements ValueParser<JSONObject> {
    @Override
    public JSONObject parse(String value) throws JSONException {
        return new JSONObject(value);
    }
}
