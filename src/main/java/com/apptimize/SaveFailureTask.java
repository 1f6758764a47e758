/*
 * Deferred report of a failed attribute write. When run, it logs the attribute's request name
 * under this class's tag and reports ATTRIBUTE_SAVE_FAILED, with the original JSONException, to
 * the owner's diagnostics.
 */
package com.apptimize;

import org.json.JSONException;

/** Reports that a value of an AttributeSyncer could not be written. */
final class SaveFailureTask implements Runnable {
    private final AttributeSyncer owner;
    private final AttributeEntry<?> entry;
    private final JSONException error;

    SaveFailureTask(AttributeSyncer owner, AttributeEntry<?> entry, JSONException error) {
        this.owner = owner;
        this.entry = entry;
        this.error = error;
    }

    @Override
    public void run() {
        ApptimizeLogger.warning(SaveFailureTask.class.getSimpleName(), AttributeEntry.getRequest(entry).getName());
        owner.settings.getDiagnostics().report(DiagnosticEvent.ATTRIBUTE_SAVE_FAILED, error);
    }
}
