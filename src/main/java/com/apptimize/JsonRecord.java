/*
 * Immutable triple of a ContextDescriptor, a label and a kind, built only through fromJson.
 * fromJson reads a nested object for the context and two strings, using the three key constants.
 * toJson goes the other way by wrapping the record in a RecordJsonWriter. The key names come from
 * the jsonKeys array, decoded once when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRecord {
    public final ContextDescriptor context;
    public final String label;
    public final String kind;

    private JsonRecord(ContextDescriptor context, String label, String kind) {
        this.context = context;
        this.label = label;
        this.kind = kind;
    }

    public static JsonRecord fromJson(JSONObject json) throws JSONException {
        // getJSONObject and getString throw JSONException when a key is missing or holds the wrong
        // type, so a partial object yields no record.
        return new JsonRecord(ContextDescriptor.fromJson(json.getJSONObject(JSON_KEY_CONTEXT)), json.getString(JSON_KEY_LABEL), json.getString(JSON_KEY_KIND));
    }

    /**
     * Array order differs from the constants below: index 1 is the context key, 0 the label key
     * and 2 the kind key.
     */
    private final static String[] jsonKeys = {
        decodeString(""),
        decodeString(""),
        decodeString("")
    };

    /**
     * These must stay below jsonKeys: a static initializer cannot refer by simple name to a field
     * declared later, and the array has to be filled first.
     */
    final static String JSON_KEY_CONTEXT = jsonKeys[1];
    final static String JSON_KEY_LABEL = jsonKeys[0];
    final static String JSON_KEY_KIND = jsonKeys[2];

    // Reverses the XOR scrambling of the embedded strings.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 38;
                break;
            case 1:
                key = 107;
                break;
            case 2:
                key = 64;
                break;
            case 3:
                key = 48;
                break;
            default:
                key = 38;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    //inverse of fromJson
    public JSONObject toJson() throws JSONException {
        // The writer is returned as the JSONObject, so what it contains is decided in
        // RecordJsonWriter.
        return new RecordJsonWriter(this);
    }
}
