/*
 * Runs inside a preferences edit. It reads the stored identifier and, when there is none,
 * generates a random UUID string and queues it on the editor. Either way the value is published
 * through the shared AtomicReference, for the caller to read after the edit.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the SDK's stored identifier inside a preferences edit, creating and storing a new one if
 * there is none yet, and hands it back through the reference.
 */
final class StoredValueLoader implements PreferenceModifier {
    private final AtomicReference<String> value;

    StoredValueLoader(AtomicReference<String> value) {
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String stored = prefs.getString(AppEnvironmentUtils.storedValueKey(), null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            // Only the editor gets the new value; it is kept once the caller commits or applies
            // the edit.
            editor.putString(AppEnvironmentUtils.storedValueKey(), stored);
        }
        value.set(stored);
    }
}
