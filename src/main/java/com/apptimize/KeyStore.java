/*
 * Keeps the user attributes of every scope in one AttributeSource. It is loaded once from the
 * DataStore when the object is built, and after every change it is written back in full as one
 * JSON string under one key. Writes are synchronized on this object; reads go straight to the
 * in-memory source.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The user attributes of every scope (an AttributeSource), kept in a DataStore so that they outlive the process. */
final class KeyStore {
    private static final String TAG = KeyStore.class.getSimpleName();
    private static final String KEY = "attributes";

    private final DataStore store;
    private final AttributeSource source;

    KeyStore(DataStore store) {
        this.store = store;
        this.source = read(store);
    }

    private static AttributeSource read(DataStore store) {
        String encoded;
        StorageCursor cursor = store.getStorage().openCursor();
        try {
            encoded = cursor.getValue(KEY);
            // Because clear runs in finally, the cursor is released even if getValue or flush
            // throws.
            cursor.flush();
        } finally {
            cursor.clear();
        }
        // When nothing is stored, or the stored text is not valid JSON, the result is an empty
        // AttributeSource. A parse failure is logged, not thrown.
        if (encoded != null) {
            try {
                return AttributeSource.fromJson(new JSONObject(encoded));
            } catch (JSONException e) {
                ApptimizeLogger.warningThrowable(TAG, "", e);
            }
        }
        return new AttributeSource();
    }

    private void save() {
        StorageBatch batch = store.getStorage().openBatch();
        try {
            // The whole source is rewritten each time, not just the scope that changed.
            batch.put(KEY, source.toJson().toString());
            batch.commit();
        } finally {
            // close runs even if put or commit throws; that exception then reaches the caller of
            // setAttributes or removeAttributes.
            batch.close();
        }
    }

    /** @return true if any attribute changed */
    synchronized boolean setAttributes(Scope scope, Map<String, Object> attributes) {
        boolean changed = source.merge(scope, attributes);
        // Storage is written only when merge reports a change, so setting the same values again
        // costs no write.
        if (changed) {
            save();
        }
        return changed;
    }

    synchronized void removeAttributes(Scope scope) {
        source.removeQualified(scope);
        // Unlike setAttributes, this saves even when the scope had nothing to remove.
        save();
    }

    Map<String, Object> getAttributesInScope(Scope scope) {
        return source.getUnqualified(scope);
    }

    Map<String, Object> getCustomAttributes() {
        return source.getUnqualified(Scope.CUSTOM);
    }

    Map<String, Object> getUserAttributes() {
        return source.getUnqualified(Scope.USER);
    }

    Map<String, Object> getAttributes(EntryFilter filter) {
        return source.filter(filter);
    }

    /**
     * Makes the same call as getAttributes; both delegate to source.filter.
     */
    Map<String, Object> getAttributesByType(EntryFilter filter) {
        return source.filter(filter);
    }

    Map<String, Object> getAllAttributes() {
        return source.getMap();
    }
}
