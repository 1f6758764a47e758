/*
 * Keeps a map of attribute values whose keys carry a scope prefix, and lets callers merge, remove,
 * filter and read them per scope. Every mutator builds a fresh HashMap copy and then assigns an
 * unmodifiable wrapper of it, so a map already handed out is never changed in place. merge,
 * removeQualified, toJson and getMap synchronize on the instance. getUnqualified and filter read
 * the field without locking.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds scoped attributes and provides utilities for updating, filtering, and inspecting them. Some
 * methods behave differently based on the {@link Scope} specified.
 */
public class AttributeSource {
    private Map<String, Object> properties;

    /**
     * Qualifies a key by plain concatenation, with no separator added between the prefix and the
     * key.
     */
    private static String prefixKey(Scope scope, String key) {
        return scope.getPrefix() + key;
    }

    AttributeSource() {
        properties = Collections.emptyMap();
    }

    private AttributeSource(Map<String, Object> properties) {
        // Copies the given map before wrapping it, so later changes by the caller to the passed
        // map do not reach this source.
        this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(properties));
    }

    /**
     * Expects keys that already carry their scope prefix and stores them unchanged.
     */
    static AttributeSource fromJson(JSONObject json) {
        Map prefixedMap = JsonUtil.toMap(json);
        return new AttributeSource(prefixedMap);
    }

    /**
     * Treats every JSON key as unqualified and stores it under the USER scope prefix, keeping its
     * value as is.
     */
    static AttributeSource fromPrefixedJson(JSONObject json) {
        Map unqualifiedMap = JsonUtil.toMap(json);
        Map prefixedUnqualifiedMap = new HashMap<String, Object>();
        for (Object o : unqualifiedMap.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String prefixedKey = prefixKey(Scope.USER, (String) entry.getKey());
            Object value = entry.getValue();
            prefixedUnqualifiedMap.put(prefixedKey, value);
        }
        return new AttributeSource(prefixedUnqualifiedMap);
    }

    synchronized JSONObject toJson() {
        return new JSONObject(properties);
    }

    /**
     * @param attributes Attributes to merge in
     * @return True if any attributes were changed
     */
    synchronized boolean merge(Scope scope, Map<String, Object> attributes) {
        // Works on a copy so that the published map is replaced in a single assignment at the end.
        Map<String, Object> newProperties = new HashMap<String, Object>(properties);
        boolean somethingChanged = false;
        for (Object o : attributes.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = AttributeSource.prefixKey(scope, (String) entry.getKey());
            Object value = entry.getValue();
            // A null value deletes the key. It counts as a change only when remove returns a
            // non-null previous value.
            if (value == null) {
                somethingChanged |= newProperties.remove(key) != null;
                continue;
            }
            Object existingValue = newProperties.put(key, value);
            // Two numbers are compared through MetadataComparer rather than equals, so boxed
            // numbers of different types can be compared by value. For a key that was absent, the
            // existing value is null, and value.equals(null) is false, so the new key counts as a
            // change.
            if (value instanceof Number && existingValue instanceof Number) {
                Number number = (Number) value;
                Number existingNumber = (Number) existingValue;
                somethingChanged |= !MetadataComparer.numbersEqual(number, existingNumber);
            } else {
                somethingChanged |= !value.equals(existingValue);
            }
        }
        properties = Collections.unmodifiableMap(newProperties);
        return somethingChanged;
    }

    /**
     * Deletes any properties that are qualified with the given scope.
     */
    synchronized void removeQualified(Scope scope) {
        Map<String, Object> out = new HashMap<String, Object>(properties);
        // Iterates the current map while removing from the copy, so the map being iterated is
        // never modified. A non-null unqualified key from the scope marks the key as belonging to
        // that scope.
        for (String key : properties.keySet()) {
            if (scope.getUnqualifiedKey(key) != null) { // if this key is qualified, remove it.
                out.remove(key);
            }
        }
        this.properties = Collections.unmodifiableMap(out);
    }

    /**
     * @param scope scope to get attributes for
     * @return Map of all attributes with key prefix stripped (only returns attributes in that scope)
     */
    public Map<String, Object> getUnqualified(Scope scope) {
        Map<String, Object> out = new HashMap<String, Object>();
        for (Object o : properties.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = scope.getUnqualifiedKey((String) entry.getKey());
            if (key != null) {
                Object value = entry.getValue();
                out.put(key, value);
            }
        }
        return Collections.unmodifiableMap(out);
    }

    public static EntryFilter createFilter() {
        return new AttributeEntryFilter();
    }

    /**
     * Passes each raw, still-prefixed entry to the filter and returns the accepted entries with
     * their keys still qualified.
     */
    public Map<String, Object> filter(EntryFilter filter) {
        Map<String, Object> out = new HashMap<String, Object>();
        for (Object rawEntry : properties.entrySet()) {
            Map.Entry entry = (Map.Entry) rawEntry;
            if (filter.accepts(entry)) {
                out.put((String) entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Returns the current unmodifiable map itself. Later mutations assign a new map to the field
     * instead of changing this one, so the caller keeps a snapshot.
     */
    synchronized Map<String, Object> getMap() {
        return properties;
    }
}
