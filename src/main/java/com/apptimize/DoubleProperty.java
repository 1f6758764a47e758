/*
 * A configuration entry with an id, a sample rate and a nullable Double; it provides its type name
 * and writes its value under ExperimentValue.VALUE.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A configuration entry holding a value of type Double. */
final class DoubleProperty extends EventData {
    static final String TYPE_NAME = "double";

    private final Double value;

    DoubleProperty(long id, double sampleRate, Double value) {
        super(id, sampleRate);
        this.value = value;
    }

    Double getValue() {
        return value;
    }

    @Override
    protected void writeJson(JSONObject target) throws JSONException {
        // With a null value, org.json's put removes the key, so the entry is written without a
        // value.
        target.put(ExperimentValue.VALUE, value);
    }

    @Override
    protected String getType() {
        return TYPE_NAME;
    }
}
