/*
 * Runnable that holds an activity, a screenshot bitmap and a view hierarchy, and on run hands all
 * three to the owner's uploadScreenshot with false as the last argument. It keeps strong
 * references to them until it is dropped.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ScreenshotUploadTask implements Runnable {
    final Activity activity;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;
    final CacheListener owner;

    ScreenshotUploadTask(CacheListener owner, Activity activity, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.owner = owner;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;

    }

    @Override
    public void run() {
        owner.uploadScreenshot(activity, shotBitmap, viewHierarchy, false);
    }
}
