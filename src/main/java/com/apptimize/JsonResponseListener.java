/*
 * One method per dashboard command kind, plus a generic handleCommand and a refresh with no
 * message.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Handler of the dashboard's commands, called by {@link ApptimizeSession#handleCommand}.
 */
interface JsonResponseListener {
    void handleCommand(JSONObject message);

    void onStart(JSONObject message);

    void onStop(JSONObject message);

    void onSelect(JSONObject message);

    void onDeselect(JSONObject message);

    void onUpdate(JSONObject message);

    void onRefresh();
}
