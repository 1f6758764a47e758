/*
 * Singleton for one private SharedPreferences file named after this class. The file is always
 * opened through the application context, so any Context passed in reaches the same file. Reads go
 * straight to the preferences, while writes are wrapped as a PreferenceModifier and run
 * synchronously by a PreferencesEditTask.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own SharedPreferences file, shared by all of its parts. */
final class PreferenceStore {
    private static final PreferenceStore instance = new PreferenceStore();

    private PreferenceStore() {
    }

    static PreferenceStore getInstance() {
        return instance;
    }

    SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file to this app, and naming it after the class keeps it apart
        // from the app's default preferences file.
        return context.getApplicationContext().getSharedPreferences(PreferenceStore.class.getName(), Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    void putBoolean(Context context, final String key, final boolean value) {
        // key and value are final so the anonymous modifier can capture them; the edit runs inside
        // load, before putBoolean returns.
        load(context, new PreferenceModifier() {
            @Override
            public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
                editor.putBoolean(key, value);
            }
        });
    }

    /** Runs the modifier in one committed edit of the preferences, on the calling thread. */
    void load(Context context, PreferenceModifier modifier) {
        new PreferencesEditTask(this, context, modifier).run();
    }
}
