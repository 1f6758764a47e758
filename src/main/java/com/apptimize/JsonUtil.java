/*
 * Converts recursively in both directions. toJavaObject turns JSONObject into HashMap, JSONArray
 * into ArrayList and JSON null into null, leaving other values as they are; toJsonValue turns Map
 * into JSONObject, Collection and Object[] into JSONArray and null into JSON null. The two
 * directions call each other's helpers for nested values.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Converts between org.json values and plain Java maps, lists and values, both ways, deeply. */
final class JsonUtil {
    private JsonUtil() {
    }

    /** @return the plain Java form of a JSON value; JSON null becomes null */
    static Object toJavaObject(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // The JSON null sentinel becomes Java null, so the resulting maps and lists can hold null
        // values.
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    static Map<Object, Object> toMap(JSONObject json) {
        Map<Object, Object> map = new HashMap<Object, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // opt returns the raw value, which is then converted recursively.
            map.put(key, toJavaObject(json.opt(key)));
        }
        return map;
    }

    static List<Object> toList(JSONArray json) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < json.length(); i++) {
            list.add(toJavaObject(json.opt(i)));
        }
        return list;
    }

    /** @return the JSON form of a plain Java value; null becomes JSON null */
    static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return toJsonArray((Collection<?>) value);
        }
        // Object arrays are copied into a list first; arrays of primitives such as int[] are not
        // Object[] and pass through unchanged.
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (Object[]) value) {
                list.add(item);
            }
            return toJsonArray(list);
        }
        if (value == null) {
            return JSONObject.NULL;
        }
        return value;
    }

    static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys become strings, so keys such as the number 1 and the text "1" collide and the
            // later one wins.
            json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return json;
    }

    static JSONArray toJsonArray(Collection<?> list) throws JSONException {
        JSONArray json = new JSONArray();
        for (Object item : list) {
            // Each converted item is appended in the collection's iteration order.
            json.put(toJsonValue(item));
        }
        return json;
    }
}
