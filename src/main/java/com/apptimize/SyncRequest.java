/*
 * ApiRequest named "segmentLists" that reads and writes the session's segment-list sets. get
 * serializes the session's attributes map through JsonUtil. set parses a JSON object of arrays
 * back into a map of string sets and puts it into the session as an unmodifiable map.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stores an ApptimizeSession2's segment-list sets as JSON: {url: [entries]}. */
final class SyncRequest extends ApiRequest<JSONObject> {
    private final ApptimizeSession2 session;

    SyncRequest(ApptimizeSession2 session) {
        this.session = session;
    }

    @Override
    String getName() {
        return "segmentLists";
    }

    @Override
    JSONObject get() throws JSONException {
        return JsonUtil.toJsonObject(session.getAttributes());
    }

    @Override
    void set(JSONObject value) {
        Map<String, Set<String>> sets = new HashMap<String, Set<String>>();
        // A null value clears the sets, leaving an empty map.
        if (value != null) {
            for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray array = value.optJSONArray(key);
                Set<String> entries = new HashSet<String>();
                // A key whose value is not an array maps to an empty set, and optString converts
                // each element to a string.
                for (int i = 0; array != null && i < array.length(); i++) {
                    entries.add(array.optString(i));
                }
                sets.put(key, entries);
            }
        }
        // The map is fully built before it is assigned, and the assignment happens in one step
        // under the session's lock.
        synchronized (session) {
            session.attributes = Collections.unmodifiableMap(sets);
        }
    }
}
