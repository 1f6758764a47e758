/*
 * Base of the typed configuration entries. It keeps the id and sample rate, and each subclass
 * supplies its kind's name and writes its own value into a JSON object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A typed entry of the stored app configuration, with its id and sample rate. */
abstract class EventData {
    private final long id;
    private final double sampleRate;

    EventData(long id, double sampleRate) {
        this.id = id;
        this.sampleRate = sampleRate;
    }

    long getId() {
        return id;
    }

    double getSampleRate() {
        return sampleRate;
    }

    /** Writes the entry's value into the target. */
    protected abstract void writeJson(JSONObject target) throws JSONException;

    /** @return the name of the entry's kind */
    protected abstract String getType();
}
