/*
 * Immutable value holding a user's stats: the constructor copies the map and the list into
 * unmodifiable wrappers, so later changes to the caller's collections do not show through. toJson
 * writes the entries as an object keyed by the decimal experiment id, the customizations as an
 * array and the version as a number. fromJson reads the same shape back, accepts missing entries
 * and customizations, and defaults the version to -1.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's stats: one entry per enrolled experiment (by experiment id), the entries of experiments left
 * since the last upload, and a version that grows with each change.
 */
final class ResultsV3 {
    private final Map<Long, AssetData> entries;
    private final List<AssetData> customizations;
    private final long version;

    ResultsV3() {
        // A new empty result starts at version 0.
        this(new HashMap<Long, AssetData>(), new ArrayList<AssetData>(), 0);
    }

    @SuppressWarnings("unchecked")
    ResultsV3(Map<Long, AssetData> entries, List<?> customizations, long version) {
        this.entries = Collections.unmodifiableMap(new HashMap<>(entries));
        // Callers must pass a list of AssetData; the cast is unchecked, so copying the list does
        // not verify the element type.
        this.customizations = Collections.unmodifiableList(new ArrayList<>((List<AssetData>) customizations));
        this.version = version;
    }

    /**
     * Returns the unmodifiable map, so put on it throws UnsupportedOperationException.
     */
    Map<Long, AssetData> getAssetParameters() {
        return entries;
    }

    List<AssetData> getCustomizations() {
        return customizations;
    }

    long getVersion() {
        return version;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject byId = new JSONObject();
        for (Map.Entry<Long, AssetData> entry : entries.entrySet()) {
            // JSON object names must be strings, so each id is written as text, e.g. id 42 goes
            // under "42".
            byId.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
        }
        JSONArray left = new JSONArray();
        for (AssetData data : customizations) {
            left.put(data.toJson());
        }
        json.put("entries", byId);
        json.put("customizations", left);
        json.put("version", version);
        return json;
    }

    static ResultsV3 fromJson(JSONObject json, Config config) throws JSONException {
        Map<Long, AssetData> byId = new HashMap<>();
        JSONObject entries = json.optJSONObject("entries");
        if (entries != null) {
            JSONArray names = entries.names();
            // names() is null for an empty object, hence the null check in the loop condition.
            for (int i = 0; names != null && i < names.length(); i++) {
                String id = names.getString(i);
                // A name that is not a number makes Long.valueOf throw NumberFormatException
                // rather than JSONException.
                byId.put(Long.valueOf(id), AssetData.fromJson(entries.getJSONObject(id), config));
            }
        }
        List<AssetData> left = new ArrayList<>();
        JSONArray array = json.optJSONArray("customizations");
        for (int i = 0; array != null && i < array.length(); i++) {
            left.add(AssetData.fromJson(array.getJSONObject(i), config));
        }
        // An object without a version reads as -1, which is below the 0 of a fresh ResultsV3.
        return new ResultsV3(byId, left, json.optLong("version", -1));
    }
}
