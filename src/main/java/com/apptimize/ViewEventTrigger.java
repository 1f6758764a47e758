package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change that hands its payload to the value sink when an event of its type happens on the view.
 */
final class ViewEventTrigger extends Change {
    static final String EVENT = "event";

    private final String type;

    ViewEventTrigger(String type, Object payload) {
        super(payload);
        this.type = type;
    }

    String getType() {
        return type;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put(EVENT, type);
    }
}
