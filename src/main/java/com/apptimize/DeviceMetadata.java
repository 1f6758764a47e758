/*
 * Describes a device immutably and keeps a static instance for the running device. Its JSON form
 * uses the keys manufacturer, model, osVersion and apiLevel.
 */
package com.apptimize;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** The device a record comes from: maker, model, OS release and API level. */
final class DeviceMetadata {
    private static final String MANUFACTURER = "manufacturer";
    private static final String MODEL = "model";
    private static final String RELEASE = "osVersion";
    private static final String API_LEVEL = "apiLevel";

    /** This device. */
    static final DeviceMetadata current =
            new DeviceMetadata(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);

    private final String manufacturer;
    private final String model;
    private final String release;
    private final int apiLevel;

    DeviceMetadata(String manufacturer, String model, String release, int apiLevel) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.release = release;
        this.apiLevel = apiLevel;
    }

    static DeviceMetadata fromJson(JSONObject json) {
        // Missing strings are read as null and a missing API level as 0, so partial JSON still
        // loads.
        return new DeviceMetadata(json.optString(MANUFACTURER, null), json.optString(MODEL, null),
                json.optString(RELEASE, null), json.optInt(API_LEVEL));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt skips null fields, so a key that was missing on read is also missing on write;
        // apiLevel is always written.
        json.putOpt(MANUFACTURER, manufacturer);
        json.putOpt(MODEL, model);
        json.putOpt(RELEASE, release);
        json.put(API_LEVEL, apiLevel);
        return json;
    }
}
