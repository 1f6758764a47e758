/*
 * Builds a JSONObject that starts out holding four fixed integer entries, keyed by strings from a
 * constant table. The table is decoded once, when the class initializes, by a per-class XOR
 * routine.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultJsonObject extends JSONObject {
    private static final String[] keys = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    DefaultJsonObject() {
        try {
            // Puts the values 0, 1, 3 and 2 under entries 4, 1, 2 and 0 of the key table. If a put
            // throws, the exception is logged with keys[3] as the message, and the entries stored
            // before the failure stay in place.
            this.put(keys[4], 0);
            this.put(keys[1], 1);
            this.put(keys[2], 3);
            this.put(keys[0], 2);
        } catch (JSONException ex) {
            ApptimizeLogger.warningTaggedThrowable(JsonLogger.TAG, keys[3], ex);
        }
    }

    // Reverses the XOR encoding of string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters. Because XOR is its own inverse, the same
            // routine both encodes and decodes. Interning makes equal results share one instance.
            switch (i % 5) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 42;
                    break;
                case 2:
                    mask = 122;
                    break;
                case 3:
                    mask = 4;
                    break;
                default:
                    mask = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
