/*
 * Callback that gets the preferences and their open editor, so it can read current values and
 * stage changes.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** A change made to the SDK's preferences inside one edit (see PreferencesEditTask). */
interface PreferenceModifier {
    void apply(SharedPreferences prefs, SharedPreferences.Editor editor);
}
