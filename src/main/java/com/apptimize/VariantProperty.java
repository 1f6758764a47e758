/*
 * A configuration entry of type "variant" that carries one string; writeJson stores that string
 * under ExperimentValue.VALUE, and the id and the sample rate are handled by EventData.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A configuration entry naming the variant method of a code block. */
final class VariantProperty extends EventData {
    static final String TYPE_NAME = "variant";

    private final String value;

    VariantProperty(long id, double sampleRate, String value) {
        super(id, sampleRate);
        this.value = value;
    }

    String getValue() {
        return value;
    }

    @Override
    protected void writeJson(JSONObject target) throws JSONException {
        target.put(ExperimentValue.VALUE, value);
    }

    @Override
    protected String getType() {
        // This type name tells this entry apart from the other EventData kinds.
        return TYPE_NAME;
    }
}
