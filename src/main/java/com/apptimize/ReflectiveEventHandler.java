/*
 * Records an event whose name is a fixed prefix, extended by args[0] when that argument is
 * present. It stores args[2] in the metadata under a fixed key. The two fixed strings are decoded
 * once, when the class loads.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class ReflectiveEventHandler extends MethodHandler {
    /**
     * Index 0 is the metadata key. Index 1 is the base event name.
     */
    private static final String[] strings = {decode(""), decode("")};

    final ApptimizeConfig apptimizeMain;
    final EventType source;
    final EventApiHooks hooks;

    ReflectiveEventHandler(EventApiHooks hooks, ApptimizeConfig apptimizeMain, EventType source) {
        this.hooks = hooks;
        this.apptimizeMain = apptimizeMain;
        this.source = source;
    }

    @Override
    public void invoke(Method m, Object proxy, Object[] args) {
        String eventName = strings[1];
        // This cast fails with ClassCastException if the first argument is not a String.
        String specificEvent = (String) args[0];
        // Check for the possible empty string
        if (specificEvent != null && (specificEvent.length() > 0)) {
            // The name is extended only when the argument is both non-null and non-empty.
            // Otherwise the base name is recorded as it is.
            eventName = eventName + "" + specificEvent;
        }

        // The metadata starts empty on every call, and args[1] is not read. The array must still
        // have at least three elements.
        Map<String, Object> metadata = new HashMap<>();
        if (args[2] != null) {
            metadata.put(strings[0], args[2]);
        }
        apptimizeMain.recordEvent(eventName, source, metadata);
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            // Each character is XORed with a mask picked by its index mod 5. For example, index 6
            // gives 6 % 5 = 1, so the mask is 48.
            switch (i % 5) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 99;
                    break;
                case 3:
                    mask = 43;
                    break;
                default:
                    mask = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        // Interning lets equal decoded strings share a single instance.
        return new String(chars).intern();
    }

}
