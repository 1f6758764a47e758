/*
 * Records a method-type event from an intercepted call, using args[0] as the name and args[1] as
 * metadata. When the metadata lacks one fixed key, the handler's methodSource is added under
 * another fixed key. Both keys are decoded once, when the class loads.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class SourceEventHandler extends MethodHandler {
    private static final String[] strings = {decode(""), decode("")};

    final String methodSource;
    final ApptimizeConfig apptimizeMain;
    final EventApiHooks hooks;

    SourceEventHandler(EventApiHooks hooks, String methodSource, ApptimizeConfig apptimizeMain) {
        this.hooks = hooks;
        this.methodSource = methodSource;
        this.apptimizeMain = apptimizeMain;
    }

    @Override
    public void invoke(Method m, Object proxy, Object[] args) {
        String eventName = (String) args[0];
        // This is an unchecked cast, so a non-map argument fails with ClassCastException.
        Map<String, Object> metadata = (Map<String, Object>) args[1];
        if (null == metadata) {
            metadata = new HashMap<>();
        }
        // Because the map is copied, the caller's map is never changed by the insert below.
        metadata = new HashMap<>(metadata);
        // The presence check uses strings[1], but the value is written under strings[0]. A
        // caller's existing entry under strings[1] therefore prevents the source from being added.
        if (!metadata.containsKey(strings[1])) {
            metadata.put(strings[0], methodSource);
        }
        // The event type is always METHOD, whatever the handler was built with.
        apptimizeMain.recordEvent(eventName, EventType.METHOD, metadata);
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            // Each character is XORed with a mask picked by its index mod 5. For example, index 9
            // gives 9 % 5 = 4, so the mask is 127.
            switch (i % 5) {
                case 0:
                    mask = 74;
                    break;
                case 1:
                    mask = 97;
                    break;
                case 2:
                    mask = 78;
                    break;
                case 3:
                    mask = 11;
                    break;
                default:
                    mask = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        // Interning returns the canonical instance of the decoded text.
        return new String(chars).intern();
    }

}
