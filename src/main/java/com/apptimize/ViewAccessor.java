package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON reference to a monitored view for remote operations: its id and its identity in this run.
 */
final class ViewAccessor extends JSONObject {
    ViewAccessor(ViewMonitor monitor, View view) {
        try {
            put("id", view.getId());
            put("ref", System.identityHashCode(view));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
