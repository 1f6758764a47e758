/*
 * Leaf node of the metadata tree that names one event to track. It round-trips through JSON as an
 * object with a single name key.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** An event the metadata asks to be tracked for the dashboard (a tracker by event name). */
final class EventTrigger implements Visitable {
    private static final String NAME = "name";

    private final String name;

    EventTrigger(String name) {
        this.name = name;
    }

    static EventTrigger fromJson(JSONObject json, Config config) throws JSONException {
        // A missing name makes getString throw JSONException.
        return new EventTrigger(json.getString(NAME));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        return json;
    }

    /**
     * Experiment.getTrackers makes one EventTracker per trigger from this name.
     */
    String getName() {
        return name;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Visitable> getChildren() {
        return Collections.emptyList();
    }
}
