/*
 * Mirrors the EventBatch callbacks but adds the id of the listener each call came from, so one
 * receiver can serve many sessions.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/** Receives what the listeners of sync sessions forward, each under the listener's id. */
interface EventDispatcher {
    void onEvent(String listenerId, String key, String value);

    void onError(String listenerId, String error);

    void onResults(String listenerId, List<SyncResponse> results);

    void onSnapshots(String listenerId, List<JSONObject> snapshots);
}
