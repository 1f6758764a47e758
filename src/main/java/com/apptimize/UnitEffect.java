/*
 * Holds one property change as a key and a raw value, plus the payload given to Change, and writes
 * it as JSON with the value converted by JsonUtil.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change that sets one view property (named by key) to a value.
 */
final class UnitEffect extends Change {
    static final String KEY = "key";
    static final String VALUE = "value";

    private final String key;
    private final Object value;

    UnitEffect(String key, Object value, Object payload) {
        super(payload);
        this.key = key;
        this.value = value;
    }

    String getKey() {
        return key;
    }

    Object getValue() {
        return value;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // Only the key and the value are written, under "key" and "value"; the payload is left out
        // of the JSON.
        return new JSONObject().put(KEY, key).put(VALUE, JsonUtil.toJsonValue(value));
    }
}
