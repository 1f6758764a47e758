package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON form of a property value: its class and how a named value is described.
 */
interface ValueCodec<S> {
    Class<S> getValueClass();

    JSONObject toJson(String name, S value) throws JSONException;
}
