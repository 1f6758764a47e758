/*
 * An activity callback that applies the JSON configuration it was built with to whichever Activity
 * it is run on, through the handler's tracker.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygCallback implements ActivityCallback {
    final WysiwygHandler handler;
    /**
     * The same object is applied on every run.
     */
    final JSONObject setWysiwygData;

    WysiwygCallback(WysiwygHandler handler, JSONObject setWysiwygData) {
        this.handler = handler;
        this.setWysiwygData = setWysiwygData;
    }

    @Override
    public void run(Activity activity) {
        this.handler.tracker.applyRemoteConfig(activity, setWysiwygData);
    }
}
