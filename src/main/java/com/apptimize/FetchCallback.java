/*
 * Routes a finished download back to the owner of the task's entry, on success or on failure.
 */
package com.apptimize;

import java.io.IOException;

/**
 * Hands the result of a UrlFetchTask's download back to the BitmapLoader that queued the entry.
 */
final class FetchCallback {
    final UrlFetchTask task;

    FetchCallback(UrlFetchTask task) {
        this.task = task;
    }

    void onFetched(byte[] body) {
        task.entry.owner.onFetched(task.entry, body);
    }

    void onFailed(IOException e) {
        ApptimizeLogger.warningTaggedThrowable(BitmapCache.TAG, task.entry.url.toString(), e);
        // Failure is logged with the entry's URL, then reported as a null body, so the owner
        // handles both outcomes through one method.
        task.entry.owner.onFetched(task.entry, null);
    }
}
