/*
 * Connects the live editing session with the activity tracker. refresh queues a ScheduleRunnable
 * on the UI dispatcher. handleActivity runs on the UI thread to gather the view tree and draw the
 * decor view into a bitmap, then queues a ScreenshotUploadTask, which ends in uploadScreenshot
 * building one JSON message for the session. Image requests go out with the same session key, and
 * image replies are passed straight to the tracker's bitmap cache.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The visual editor's side of the dashboard session: uploads the current activity's view tree with a JPEG
 * screenshot, asks the dashboard for images that only it has, and hands its image replies to the BitmapCache.
 */
final class CacheListener {
    private static final String TAG = CacheListener.class.getSimpleName();

    final ActivityViewTracker tracker;
    final ApptimizeSession session;
    final ApptimizeOptions options;
    final UiDispatcher dispatcher;
    private final ViewSnapshotter snapshotter;
    /**
     * Volatile so that a key set on one thread is seen by uploads and image requests built on
     * another.
     */
    private volatile String key;

    CacheListener(ActivityViewTracker tracker, ApptimizeSession session, ApptimizeOptions options, UiDispatcher dispatcher) {
        this.tracker = tracker;
        this.session = session;
        this.options = options;
        this.dispatcher = dispatcher;
        // The snapshotter is built once from the dispatcher's snapshot and then reused for every
        // drawing and every encoding.
        this.snapshotter = new ViewSnapshotter(dispatcher.createSnapshot());
    }

    /**
     * Sets the key of the dashboard's editing session; uploads carry it.
     */
    void setKey(String key) {
        this.key = key;
    }

    /**
     * Has the view tree and screenshot of the current activity uploaded, if a live session is connected.
     */
    void refresh() {
        // Nothing is queued without an active session, so no view tree is collected or drawn when
        // no session can receive it.
        if (session == null || !session.isActive()) {
            return;
        }
        dispatcher.enqueue(new ScheduleRunnable(this, dispatcher));
    }

    /**
     * Takes a dashboard reply that carries an image.
     */
    void handleJson(JSONObject json) {
        tracker.bitmapCache.onBitmapJson(json);
    }

    /**
     * Asks the dashboard for an image; the reply reaches {@link #handleJson(JSONObject)}.
     */
    void requestBitmap(URI uri) {
        // Without a session the request is dropped silently and nothing is logged.
        if (session == null) {
            return;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("key", key);
            request.put("image", uri.toString());
            session.send(request);
        } catch (JSONException e) {
            // A JSON failure is only logged with the URI, and the request is not retried.
            ApptimizeLogger.warningTaggedThrowable(TAG, uri.toString(), e);
        }
    }

    /**
     * On the UI thread with the resumed activity: collects its view tree, draws its screenshot and has both
     * uploaded off the UI thread.
     */
    void handleActivity(Activity activity) {
        // The view tree and the screenshot are both taken in this one UI-thread call, so they
        // describe the same layout.
        JSONArray hierarchy = tracker.collectViewJson(activity);
        Bitmap shot = null;
        View root = activity.getWindow().getDecorView();
        // A window that is not yet laid out has zero width or height, and Bitmap.createBitmap
        // rejects such sizes, so no screenshot is taken then; the view tree is still uploaded.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            try {
                // ARGB_8888 takes four bytes per pixel, so a 1080 by 1920 window needs 8,294,400
                // bytes before encoding.
                shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                snapshotter.drawView(new Canvas(shot), root);
            } catch (Exception e) {
                ApptimizeLogger.warningTaggedThrowable(TAG, activity.getClass().getName(), e);
                shot = null;
            }
        }
        // The bitmap is handed over to the task and is not used again here.
        dispatcher.enqueue(new ScreenshotUploadTask(this, activity, shot, hierarchy));
    }

    /**
     * Sends the view tree and, when there is one, the screenshot (JPEG, base64; lower quality if asked).
     */
    void uploadScreenshot(Activity activity, Bitmap shot, JSONArray hierarchy, boolean lowQuality) {
        if (session == null) {
            return;
        }
        try {
            JSONObject upload = new JSONObject();
            upload.put("key", key);
            upload.put("activity", activity.getClass().getName());
            upload.put("views", hierarchy);
            if (shot != null) {
                // capture returns the encoded bytes together with the scale, a full-image flag and
                // the bounds, and all four are sent in the screenshot object.
                Snapshot snapshot = snapshotter.capture(shot, lowQuality);
                JSONObject image = new JSONObject();
                // NO_WRAP keeps the base64 text on one line, without the line breaks that the
                // default flag inserts every 76 characters.
                image.put("data", Base64.encodeToString(snapshot.data.toByteArray(), Base64.NO_WRAP));
                image.put("scale", snapshot.scale);
                image.put("full", snapshot.fullImage);
                // Bounds go as a four-element array in left, top, right, bottom order, for example
                // [0, 0, 1080, 1920].
                image.put("bounds", new JSONArray().put(snapshot.bounds.left).put(snapshot.bounds.top)
                        .put(snapshot.bounds.right).put(snapshot.bounds.bottom));
                upload.put("screenshot", image);
            }
            session.send(upload);
        } catch (JSONException e) {
            // A JSON failure drops the whole upload, view tree included, and is logged with the
            // activity's class name.
            ApptimizeLogger.warningTaggedThrowable(TAG, activity.getClass().getName(), e);
        }
    }
}
