/*
 * Base of the visual changes. Subclasses supply their own JSON through toJson, and writeJson
 * appends that JSON, plus the payload when there is one, to the bundle's changes array, which
 * ChangeParser reads back.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One change of a visual-change bundle; its payload (the experiment id) goes to the value sink
 * when the change reaches a view.
 */
abstract class Change {
    static final String CHANGES = "changes";
    static final String PAYLOAD = "payload";

    private final Object payload;

    Change(Object payload) {
        this.payload = payload;
    }

    Object getPayload() {
        return payload;
    }

    /** Adds this change to the bundle's change list. */
    void writeJson(JSONObject bundle) throws JSONException {
        // The array is created on the first write and reused after that, so changes keep the order
        // in which they were written.
        JSONArray changes = bundle.optJSONArray(CHANGES);
        if (changes == null) {
            changes = new JSONArray();
            bundle.put(CHANGES, changes);
        }
        final JSONObject json = toJson();
        // A null payload leaves the key out, and ChangeParser reads a missing key back as null.
        if (payload != null) {
            json.put(PAYLOAD, payload);
        }
        changes.put(json);
    }

    abstract JSONObject toJson() throws JSONException;
}
