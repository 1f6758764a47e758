/*
 * Callbacks that one sync session's listener receives: single key/value events, error text, new
 * sync responses and JSON snapshots.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Listener of a sync session: events, errors, responses and snapshots.
 */
interface EventBatch {
    void onEvent(String key, String value);

    void onError(String error);

    void onResults(List<SyncResponse> newResults);

    void onSnapshots(List<JSONObject> snapshots);
}
