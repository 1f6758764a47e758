/*
 * Runnable that applies one batch of preference changes. It fetches the store's SharedPreferences,
 * lets the modifier read the current values and stage edits, then commits them.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/*package*/ class PreferencesEditTask implements Runnable {

    final PreferenceStore store;
    final Context appContext;
    final PreferenceModifier modifier;

    /*package*/ PreferencesEditTask(final PreferenceStore store, final Context appContext, final PreferenceModifier modifier) {
        this.store = store;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        final SharedPreferences prefs = store.getPreferences(appContext);
        final SharedPreferences.Editor editor = prefs.edit();
        // The modifier gets both the preferences, to read current values, and the editor, to stage
        // changes; nothing is written until commit.
        modifier.apply(prefs, editor);
        // commit writes synchronously and blocks the thread running this task until the write
        // finishes.
        editor.commit();
    }
}
