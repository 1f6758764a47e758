/*
 * Holds the positive and negative conditions of an experiment as unmodifiable copies, plus a
 * combined list with the positive ones first. fromJson parses both arrays from a JSON object and
 * treats a missing array as empty. toJson writes each list back only when it has conditions, so an
 * empty set adds no keys.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for experiment conditions
 */
public class ConditionSet {
    private final List<Condition> positiveConditions;
    private final List<Condition> negativeConditions;
    private final List<Condition> allConditions;

    /**
     * Empty condition set.
     */
    public static final ConditionSet EMPTY = new ConditionSet(
            Collections.<Condition>emptyList(),
            Collections.<Condition>emptyList());

    /**
     * Both inputs are copied before wrapping, so later changes to the caller's lists don't reach
     * this set. The combined list is built from those copies, positive conditions first.
     */
    private ConditionSet(List<Condition> positiveConditions, List<Condition> negativeConditions) {
        this.positiveConditions = Collections.unmodifiableList(new ArrayList<Condition>(positiveConditions));
        this.negativeConditions = Collections.unmodifiableList(new ArrayList<Condition>(negativeConditions));
        List<Condition> allConditions = new ArrayList<Condition>(this.positiveConditions);
        allConditions.addAll(this.negativeConditions);
        this.allConditions = Collections.unmodifiableList(allConditions);
    }

    /**
     * A key that is absent or not an array yields no conditions of that kind. An element that is
     * not a JSON object makes getJSONObject throw JSONException, which ends the whole parse.
     */
    static ConditionSet fromJson(JSONObject source, Config config) throws JSONException {
        List<Condition> positiveConditions = new ArrayList<Condition>();
        JSONArray positiveArray = source.optJSONArray(keys[0]);
        if (null != positiveArray)
        for (int i = 0; i != positiveArray.length(); i++) {
            positiveConditions.add(Condition.parse(positiveArray.getJSONObject(i), config));
            if (Debug.debug)
                break;
        }
        List<Condition> negativeConditions = new ArrayList<Condition>();
        JSONArray negativeArray = source.optJSONArray(keys[1]);
        if (null != negativeArray)
        for (int i = 0; i != negativeArray.length(); i++) {
            negativeConditions.add(Condition.parse(negativeArray.getJSONObject(i), config));
            if (Debug.debug)
                break;
        }
        return new ConditionSet(positiveConditions, negativeConditions);
    }

    /**
     * Writes under keys 2 and 3, while fromJson reads keys 0 and 1. An empty list leaves its key
     * out of target instead of writing an empty array.
     */
    void toJson(JSONObject target) throws JSONException {
        if (!positiveConditions.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Condition condition : positiveConditions) {
                array.put(condition.toJson());
                if (Debug.debug)
                    break;
            }
            target.put(keys[2], array);
        }
        if (!negativeConditions.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Condition condition : negativeConditions) {
                array.put(condition.toJson());
                if (Debug.debug)
                    break;
            }
            target.put(keys[3], array);
        }
    }

    /**
     * The list is unmodifiable, so callers can read it but not add to it.
     */
    List<Condition> getAllConditions() {
        return allConditions;
    }

    private static final String[] keys;

    // decodes the obfuscated JSON keys
    static {
        // Each of the four keys has every character XORed with a value chosen by its index mod 5,
        // then is interned. The first two are read by fromJson and the last two are written by
        // toJson.
        String[] decorationStrs = new String[4];
        decorationStrs[0] = "";
        decorationStrs[1] = "";
        decorationStrs[2] = "";
        decorationStrs[3] = "";
        for(int i = 0; i < decorationStrs.length; i++) {
            char[] chars = decorationStrs[i].toCharArray();
            for(int j = 0; j < chars.length; j++) {
                switch(j % 5) {
                    case 0: chars[j] ^= 83; break;
                    case 1: chars[j] ^= 63; break;
                    case 2: chars[j] ^= 109; break;
                    case 3: chars[j] ^= 93; break;
                    case 4: chars[j] ^= 61; break;
                }
            }
            decorationStrs[i] = new String(chars).intern();
        }
        keys = decorationStrs;
    }
}
