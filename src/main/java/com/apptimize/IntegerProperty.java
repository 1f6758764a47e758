/*
 * A configuration entry of type "int": the id and sample rate go to EventData, and writeJson
 * stores only the value under "value".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A configuration entry holding a value of type Integer. */
final class IntegerProperty extends EventData {
    static final String TYPE_NAME = "int";

    private final Integer value;

    IntegerProperty(long id, double sampleRate, Integer value) {
        super(id, sampleRate);
        this.value = value;
    }

    Integer getValue() {
        return value;
    }

    @Override
    protected void writeJson(JSONObject target) throws JSONException {
        // With org.json, a null value removes the key, so an entry without a value is written with
        // no "value" field.
        target.put(ExperimentValue.VALUE, value);
    }

    @Override
    protected String getType() {
        return TYPE_NAME;
    }
}
