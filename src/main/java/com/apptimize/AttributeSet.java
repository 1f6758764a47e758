/*
 * An immutable set of names read from a JSON array and written back as one. The LinkedHashSet
 * keeps first-seen order and drops repeats, so ["a","b","a"] becomes ["a","b"].
 */
package com.apptimize;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/** A set of attribute names. */
final class AttributeSet {
    private final Set<String> values;

    private AttributeSet(Set<String> values) {
        // The set is wrapped as unmodifiable, so callers of getValues cannot change it.
        this.values = Collections.unmodifiableSet(values);
    }

    static AttributeSet empty() {
        return new AttributeSet(new LinkedHashSet<String>());
    }

    static AttributeSet fromJson(JSONArray array) throws JSONException {
        Set<String> values = new LinkedHashSet<String>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return new AttributeSet(values);
    }

    JSONArray toJson() {
        return new JSONArray(values);
    }

    Set<String> getValues() {
        return values;
    }
}
