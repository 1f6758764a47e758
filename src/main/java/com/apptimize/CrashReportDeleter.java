/*
 * Deletes the stored crash file for the given context and, only if that file existed, replaces the
 * shared reference's value with a fresh CrashReport.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

final class CrashReportDeleter implements Runnable {
    final Context                    ctx;
    final AtomicReference<CrashReport> crashReport;

    CrashReportDeleter(Context ctx, AtomicReference<CrashReport> crashReport) {
        this.ctx = ctx;
        this.crashReport = crashReport;
    }

    @Override
    public void run() {
        File storeFile = CrashReportStore.getCrashFile(ctx);

        if (storeFile.exists()) {
            // The reference is reset even when delete() returns false, because its result is not
            // checked.
            storeFile.delete();
            crashReport.set(new CrashReport());
        }
    }
}
