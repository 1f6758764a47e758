/*
 * Immutable list of override conditions, read from and written back to a node's "overrides" JSON
 * array; an absent array yields the shared EMPTY set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The conditions under which a metadata node's values override the others locally. */
final class OverrideSet {
    private static final String KEY = "overrides";

    static final OverrideSet EMPTY = new OverrideSet(Collections.<Condition>emptyList());

    private final List<Condition> conditions;

    private OverrideSet(List<Condition> conditions) {
        // Copying first means later changes to the caller's list never reach this set, and
        // getConditions hands out only a read-only view.
        this.conditions = Collections.unmodifiableList(new ArrayList<Condition>(conditions));
    }

    static OverrideSet fromJson(JSONObject source, Config config) throws JSONException {
        JSONArray array = source.optJSONArray(KEY);
        if (array == null) {
            return EMPTY;
        }
        List<Condition> conditions = new ArrayList<Condition>();
        for (int i = 0; i < array.length(); i++) {
            // A malformed element throws JSONException out of getJSONObject, so one bad condition
            // fails the whole set instead of being skipped.
            conditions.add(Condition.parse(array.getJSONObject(i), config));
        }
        return new OverrideSet(conditions);
    }

    void toJson(JSONObject target) throws JSONException {
        // An empty set writes no key, so reading back its output takes the absent-array path and
        // gives EMPTY.
        if (!conditions.isEmpty()) {
            target.put(KEY, Condition.toJsonArray(conditions));
        }
    }

    List<Condition> getConditions() {
        return conditions;
    }
}
