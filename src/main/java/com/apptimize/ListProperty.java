/*
 * A configuration entry of type list. Its JSON value is an array holding one inner array of
 * bundles per ListEntry, written through UpdateBundle.toJsonArray under the ExperimentValue value
 * key.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A configuration entry holding a list of bundle groups. */
final class ListProperty extends EventData {
    static final String TYPE_NAME = "list";

    private final List<ListEntry> entries;

    ListProperty(long id, double sampleRate, List<ListEntry> entries) {
        super(id, sampleRate);
        // Entries keep their given order, and the written JSON array follows that order.
        this.entries = Collections.unmodifiableList(entries);
    }

    List<ListEntry> getEntries() {
        return entries;
    }

    @Override
    protected void writeJson(JSONObject target) throws JSONException {
        JSONArray array = new JSONArray();
        for (ListEntry entry : entries) {
            array.put(UpdateBundle.toJsonArray(entry.content.bundles));
        }
        target.put(ExperimentValue.VALUE, array);
    }

    @Override
    protected String getType() {
        return TYPE_NAME;
    }
}
