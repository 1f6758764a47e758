/*
 * Rebuilds a SyncState from the JSON object a snapshot was stored as. It reads the ids-by-name
 * object, the enrolled and keys arrays, the bundles array, the nested record and two value maps.
 * Any JSONException anywhere is logged and turns the whole result into null, so callers get either
 * a complete state or none.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a stored snapshot (its record, values, fragments, ids by name, enrolled ids, keys and bundles) back into a SyncState.
 */
final class SyncStateParser {
    private static final String TAG = SyncStateParser.class.getSimpleName();

    private SyncStateParser() {
    }

    static SyncState parse(JSONObject json, Config config) {
        // A null input returns null without logging anything.
        if (json == null) {
            return null;
        }
        try {
            Map<String, Long> ids = new HashMap<>();
            JSONObject byName = json.optJSONObject("ids");
            // A missing ids, enrolled, keys, bundles, values or fragments entry yields an empty
            // collection, whereas a missing record object throws and so makes the result null.
            if (byName != null) {
                for (Iterator<String> it = byName.keys(); it.hasNext(); ) {
                    String name = it.next();
                    ids.put(name, byName.getLong(name));
                }
            }
            Set<Long> enrolled = new HashSet<>();
            JSONArray array = json.optJSONArray("enrolled");
            for (int i = 0; array != null && i < array.length(); i++) {
                enrolled.add(array.getLong(i));
            }
            Set<String> keys = new HashSet<>();
            array = json.optJSONArray("keys");
            for (int i = 0; array != null && i < array.length(); i++) {
                keys.add(array.getString(i));
            }
            JSONArray bundles = json.optJSONArray("bundles");
            // Absent bundles become an empty list, because SyncState cannot wrap null.
            List<UpdateBundle> updates = bundles != null ? UpdateBundle.fromJsonArray(bundles) : new ArrayList<UpdateBundle>();
            return new SyncState(SyncRecord.fromJson(json.getJSONObject("record"), config),
                    values(json.optJSONObject("values"), config), values(json.optJSONObject("fragments"), config),
                    ids, enrolled, keys, updates);
        } catch (JSONException e) {
            ApptimizeLogger.warningThrowable(TAG, "", e);
            return null;
        }
    }

    private static Map<String, ExperimentValue> values(JSONObject json, Config config) throws JSONException {
        Map<String, ExperimentValue> values = new HashMap<>();
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String name = it.next();
                // Each entry is decoded through Debug.fromJson and cast to ExperimentValue, keyed
                // by the variable's name.
                values.put(name, (ExperimentValue) Debug.fromJson(json.getJSONObject(name), config));
            }
        }
        return values;
    }
}
