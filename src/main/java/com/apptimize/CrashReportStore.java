/*
 * Locates a crash file with a fixed name in the app's files directory; find returns it only when
 * it exists on disk.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;

/**
 * Where a crash of an earlier run is kept: a file in the app's private files.
 */
final class CrashReportStore {
    private CrashReportStore() {
    }

    static File getCrashFile(Context context) {
        // The name is fixed, so every run looks for the file in the same place.
        return new File(context.getFilesDir(), "apptimize-crash");
    }

    /** @return the crash file of an earlier run, or null when there is none. */
    static File find(Context context, Config config) {
        File file = getCrashFile(context);
        return file.exists() ? file : null;
    }
}
