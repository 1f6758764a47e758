/*
 * Routes a dashboard session's callbacks to the ActivityViewTracker it is built with. A raw
 * command goes to the tracker's handleJson. Start, select and refresh ask the tracker's
 * cacheListener to refresh, and stop sets that listener's key to null. An update is wrapped with
 * this handler in a WysiwygCallback and handed to the tracker's dispatcher. A deselect does
 * nothing here.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The visual editor's handler of dashboard commands: previews sent changes on the current activity and
 * has the view tree and screenshot uploaded again.
 */
final class WysiwygHandler implements JsonResponseListener {
    final ActivityViewTracker tracker;

    WysiwygHandler(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void handleCommand(JSONObject message) {
        tracker.handleJson(message);
    }

    @Override
    public void onStart(JSONObject message) {
        tracker.cacheListener.refresh();
    }

    @Override
    public void onStop(JSONObject message) {
        tracker.cacheListener.setKey(null);
    }

    @Override
    public void onSelect(JSONObject message) {
        tracker.cacheListener.refresh();
    }

    @Override
    public void onDeselect(JSONObject message) {
        // the session follows a deselect with onRefresh
    }

    @Override
    public void onUpdate(JSONObject message) {
        tracker.dispatcher.dispatch(new WysiwygCallback(this, message));
    }

    @Override
    public void onRefresh() {
        tracker.cacheListener.refresh();
    }
}
