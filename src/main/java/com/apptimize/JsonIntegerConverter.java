/*
 * Converts between Number and Integer, with decode acting as a membership check against the values
 * of a JSONObject. encode passes the Integer through unchanged. decode walks every key and
 * compares the entry's optInt value with value.intValue(). It returns that int on the first match
 * and otherwise throws ApplyException. The map is held by reference, so later changes to it change
 * what decode accepts.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONObject;

public class JsonIntegerConverter implements TypeConverter<Number, Integer> {
    private JSONObject jsonMap;

    /**
     * Format string filled with two arguments, the rejected int and the map, when decode finds no
     * match.
     */
    private final static String errorFormat = decodeString("");

    // Reverses the XOR scrambling of the embedded string.
    private static String decodeString(String encoded) {
        // Same position-keyed XOR loop as elsewhere, with its own five keys; for example, index 3
        // uses key 11.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 87;
                break;
            case 1:
                key = 33;
                break;
            case 2:
                key = 117;
                break;
            case 3:
                key = 11;
                break;
            default:
                key = 75;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    public JsonIntegerConverter(JSONObject jsonMap) {
        this.jsonMap = jsonMap;
    }

    /**
     * Returns the value unchanged.
     */
    @Override
    public Number encode(Integer value) {
        return value;
    }

    /**
     * Returns the value as an Integer if it is one of the map's values, otherwise throws a JSONException.
     */
    @Override
    public Integer decode(Number value) {
        // With an empty map the loop never runs, so every decode throws.
        final Iterator<String> iter = jsonMap.keys();

        while (iter.hasNext()) {
            // optInt yields 0 for a missing or non-numeric entry, so a value of 0 matches whenever
            // some entry is not a number. intValue() truncates, so 3.7 is compared, and returned,
            // as 3. A null value throws NullPointerException here.
            if (jsonMap.optInt(iter.next()) == value.intValue()) {
                return value.intValue();
            }
        }

        throw new ApplyException(String.format(errorFormat, value.intValue(), jsonMap));
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }
}
