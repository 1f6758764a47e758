/*
 * JSONObject that fills itself in its constructor with the record's context (wrapped as
 * ContextJson), label and kind, under JsonRecord's key constants.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The JSON form of a JsonRecord (what JsonRecord.fromJson reads). */
final class RecordJsonWriter extends JSONObject {
    RecordJsonWriter(JsonRecord record) throws JSONException {
        put(JsonRecord.JSON_KEY_CONTEXT, new ContextJson(record.context));
        put(JsonRecord.JSON_KEY_LABEL, record.label);
        put(JsonRecord.JSON_KEY_KIND, record.kind);
    }
}
