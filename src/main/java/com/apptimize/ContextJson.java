/*
 * A JSONObject built from a ContextDescriptor. It stores the descriptor's sources as a JSON array,
 * along with its name and value, under three keys from a strings table built at class load.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ContextJson extends JSONObject {
    final ContextDescriptor descriptor;
    static final String[] strings;
    static {
        // Builds the key table once per class load by transforming each entry character by
        // character and interning the result.
        final String[] encoded = { "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int ii = 0; ii < encoded.length; ++ii) {
            char[] array = encoded[ii].toCharArray();
            for (int cursor = 0; cursor < array.length; ++cursor) {
                array[cursor] ^= (cursor % 5 == 0 ? 0x6d : cursor % 5 == 1 ? 0x5 : cursor % 5 == 2 ? 0x16 : cursor % 5 == 3 ? 0x67 : 0x1f);
            }
            decoded[ii] = new String(array).intern();
        }
        strings = decoded;
    }

    ContextJson(ContextDescriptor descriptor) throws JSONException {
        super();
        boolean flag = DebugFlags.enabled;
        this.descriptor = descriptor;

        // org.json put throws JSONException for invalid values such as non-finite numbers, and the
        // constructor passes that exception to its caller.
        this.put(strings[2], UpdateBundle.toJsonArray(this.descriptor.sources));
        this.put(strings[1], this.descriptor.name);
        this.put(strings[0], this.descriptor.value);
        if (ApptimizeLogger.enabled) {
            DebugFlags.enabled = !flag;
        }
    }
}
