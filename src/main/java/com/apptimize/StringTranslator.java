/*
 * Looks a string up in a static translation map and returns the mapped value, or the input itself
 * when there is no entry.
 */
package com.apptimize;

import java.util.Map;

class StringTranslator {

    private static final String prefix = decode("");
    /**
     * Static fields are initialized in textual order, so prefix must be declared above this line;
     * otherwise withPrefix would read null and the result would begin with "null".
     */
    private static final String rootName = withPrefix(decode(""));

    private static final Map<String, String> mappings = new TranslationMap();

    // Reverses the XOR masking applied to the embedded strings.
    private static String decode(String key) {
        // The mask for each character is picked by its position modulo 5 and cycles through the
        // five values.
        char[] chars = key.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 68;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 35;
                    break;
                case 3:
                    mask = 113;
                    break;
                default:
                    mask = 33;
                    break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }

    private static String withPrefix(String name) {
        return prefix + name;
    }

    public static String translate(String inString) {
        String val = mappings.get(inString);

        // A null lookup result returns the input unchanged, so a string with no entry passes
        // through as given.
        return (val == null) ? inString : val;
    }
}
