/*
 * Holds one bundle of changes and event records and converts it to and from JSON objects and
 * arrays. Each change writes its own fields into the same object that holds the tags array.
 * collectActions flattens several bundles into one change list in order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBundle {
    /**
     * Both lists are wrapped as unmodifiable views rather than copied, so later changes the caller
     * makes to the passed lists still show through.
     */
    public UpdateBundle(List<Change> actions, List<EventRecord> tags) {
        this.actions = Collections.unmodifiableList(actions);
        this.tags = Collections.unmodifiableList(tags);
    }

    public final List<Change> actions;

    public static UpdateBundle fromJson(JSONObject data) throws JSONException {
        // Changes are parsed from the whole object, while the tags come from one named array
        // inside it.
        return new UpdateBundle(ChangeParser.parse(data), EventRecord.fromJsonArray(data.getJSONArray(strings[1])));
    }

    public void writeJson(JSONObject data) throws JSONException {
        data.put(strings[0], EventRecord.toJsonArray(tags));
        // Changes write into the shared object rather than nested ones, so their keys sit beside
        // the tags entry.
        for (Change action : actions) {
            action.writeJson(data);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        writeJson(out);
        return out;
    }

    public static List<UpdateBundle> fromJsonArray(JSONArray array) throws JSONException {
        List<UpdateBundle> actions = new ArrayList<>();
        // Any malformed element throws JSONException, and the partial list is discarded.
        for (int i = 0; i < array.length(); i++) {
            actions.add(UpdateBundle.fromJson(array.getJSONObject(i)));
        }
        return actions;
    }

    public static JSONArray toJsonArray(List<UpdateBundle> updates) throws JSONException {
        JSONArray arr = new JSONArray();
        for (UpdateBundle update : updates) {
            arr.put(update.toJson());
        }
        return arr;
    }

    public final List<EventRecord> tags;

    /**
     * Concatenates in bundle order and keeps duplicates.
     */
    public static List<Change> collectActions(List<UpdateBundle> updates) {
        List<Change> actions = new ArrayList<>();
        for (UpdateBundle update : updates) {
            actions.addAll(update.actions);
        }
        return actions;
    }

    // Stored strings are XOR-encoded with a rotating five-value key.
    private static String decodeString(String encoded) {
        // The key is chosen by index mod 5; for example, index 7 uses the index-2 key 13, and the
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] strings = new String[]{decodeString(""), decodeString("")};

    static public int instanceCount = 0;
}
