package com.apptimize;

import org.json.JSONException;

/** Reads a value of type T from the text it is stored as. */
interface ValueParser<T> {
    T parse(String value) throws JSONException;
}
