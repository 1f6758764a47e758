/*
 * Listener that answers a start message by sending the app's environment info over the session and
 * leaves its other callbacks empty. The message contents are not read; only the arrival of onStart
 * triggers the send, and a JSON failure while building the info is logged rather than thrown.
 */
package com.apptimize;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoListener implements JsonResponseListener {
    private static final String logTag = DeviceInfoListener.class.getSimpleName();
    private static final String errorMessage = decode("");

    private Context appContext;
    private ApptimizeSession session;

    public DeviceInfoListener(ApptimizeSession session, Context appContext) {
        this.session = session;
        // Only the application context is stored, so this listener does not hold on to a
        // shorter-lived context such as an Activity that may have been passed in.
        this.appContext = appContext.getApplicationContext();
    }

    // Reverses the XOR masking applied to the embedded strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters, chosen by position: index 7 gives 7 % 5 = 2
            // and uses 60, while index 10 wraps back to case 0.
            switch (i % 5) {
                case 0:
                    mask = 101;
                    break;
                case 1:
                    mask = 17;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 21;
                    break;
                default:
                    mask = 20;
                    break;
            }
            chars[i] ^= mask;
        }
        // intern() returns the pooled canonical instance, so equal decoded strings share one
        // object.
        return new String(chars).intern();
    }

    @Override
    public void handleCommand(JSONObject message) {

    }

    @Override
    public void onStart(JSONObject message) {
        try {
            // Building and sending happen in one step; if the JSON build fails, nothing is sent
            // for this start.
            session.send(AppEnvironmentUtils.buildInfoJson(appContext, true));
        } catch (JSONException e) {
            // The exception stops here and is not passed back to the caller of onStart.
            ApptimizeLogger.warningThrowable(logTag, errorMessage, e);
        }
    }

    @Override
    public void onStop(JSONObject message) {

    }

    @Override
    public void onSelect(JSONObject message) {

    }

    @Override
    public void onDeselect(JSONObject message) {

    }

    @Override
    public void onUpdate(JSONObject message) {

    }

    @Override
    public void onRefresh() {

    }
}
