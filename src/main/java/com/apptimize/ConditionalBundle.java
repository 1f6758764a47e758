/*
 * Pairs an UpdateBundle with two condition lists, read from and written to JSON under the keys
 * bundle, any and all. The conditions are parsed with the given Config. Once built, the lists are
 * wrapped as unmodifiable and handed out through the getters.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A visual-change bundle applied when any of its "any" conditions holds, or all its "all" conditions do. */
final class ConditionalBundle {
    private static final String BUNDLE = "bundle";
    private static final String ANY = "any";
    private static final String ALL = "all";

    private final UpdateBundle bundle;
    private final List<Condition> anyConditions;
    private final List<Condition> allConditions;

    ConditionalBundle(UpdateBundle bundle, List<Condition> anyConditions, List<Condition> allConditions) {
        this.bundle = bundle;
        // The lists are wrapped, not copied: a caller that later changes the lists it passed in
        // would change what this bundle shows.
        this.anyConditions = Collections.unmodifiableList(anyConditions);
        this.allConditions = Collections.unmodifiableList(allConditions);
    }

    static ConditionalBundle fromJson(JSONObject json, Config config) throws JSONException {
        // The bundle key is required, and getJSONObject throws without it; any and all may be
        // absent.
        return new ConditionalBundle(UpdateBundle.fromJson(json.getJSONObject(BUNDLE)),
                parseConditions(json.optJSONArray(ANY), config), parseConditions(json.optJSONArray(ALL), config));
    }

    private static List<Condition> parseConditions(JSONArray array, Config config) throws JSONException {
        List<Condition> conditions = new ArrayList<Condition>();
        // A missing array yields an empty list, so a bundle with neither array has no conditions
        // in either list.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                conditions.add(Condition.parse(array.getJSONObject(i), config));
            }
        }
        return conditions;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(BUNDLE, bundle.toJson());
        // Both arrays are always written, even when empty, although reading treats them as
        // optional.
        json.put(ANY, Condition.toJsonArray(anyConditions));
        json.put(ALL, Condition.toJsonArray(allConditions));
        return json;
    }

    UpdateBundle getBundle() {
        return bundle;
    }

    List<Condition> getAnyConditions() {
        return anyConditions;
    }

    List<Condition> getAllConditions() {
        return allConditions;
    }
}
