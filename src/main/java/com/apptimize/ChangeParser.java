/*
 * Turns each entry of the changes array back into a Change: entries with an event key become a
 * ViewEventTrigger, and all others become a UnitEffect with its key and value.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the changes of a visual-change bundle (the list Change.writeJson writes).
 */
final class ChangeParser {
    static List<Change> parse(JSONObject bundle) throws JSONException {
        final List<Change> result = new ArrayList<Change>();
        final JSONArray changes = bundle.optJSONArray(Change.CHANGES);
        // A bundle without a changes array gives an empty list, not an error.
        if (changes == null) {
            return result;
        }
        for (int i = 0; i < changes.length(); i++) {
            final JSONObject json = changes.getJSONObject(i);
            // isNull is true both for a missing payload and for a JSON null, so both give null.
            final Object payload = json.isNull(Change.PAYLOAD) ? null : JsonUtil.toJavaObject(json.get(Change.PAYLOAD));
            if (json.has(ViewEventTrigger.EVENT)) {
                result.add(new ViewEventTrigger(json.getString(ViewEventTrigger.EVENT), payload));
            } else {
                // An entry with neither an event nor the unit key makes getString throw, and that
                // fails the whole bundle.
                result.add(new UnitEffect(json.getString(UnitEffect.KEY),
                        JsonUtil.toJavaObject(json.get(UnitEffect.VALUE)), payload));
            }
        }
        return result;
    }
}
