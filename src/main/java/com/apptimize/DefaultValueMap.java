/*
 * A HashMap from string keys to values that is created holding one entry: its description, stored
 * under a key built once when the class loads. The owner and the description also stay available
 * as fields.
 */
package com.apptimize;

import java.util.HashMap;

class DefaultValueMap extends HashMap<String, Object>
{
    final CallbackHost owner;
    final String desc;
    private static final String key;
    
    DefaultValueMap(final CallbackHost owner, final String desc) {
        this.owner = owner;
        this.desc = desc;
        // The static initializer has already assigned the class key before any instance is
        // constructed, so it is set when this put runs.
        this.put(DefaultValueMap.key, this.desc);
    }
    
    // Decodes the obfuscated key.
    static {
        // Each character is XORed with a mask chosen by its position modulo 5, so the five masks
        // repeat along the string. The result is interned.
        final char[] charArray = "".toCharArray();
        for (int n = 0; n < charArray.length; n++) {
            final int mask;
            switch (n % 5) {
                case 0: {
                    mask = 118;
                    break;
                }
                case 1: {
                    mask = 82;
                    break;
                }
                case 2: {
                    mask = 83;
                    break;
                }
                case 3: {
                    mask = 89;
                    break;
                }
                default: {
                    mask = 89;
                    break;
                }
            }
            charArray[n] = (char)(charArray[n] ^ mask);
        }
        key = new String(charArray).intern();
    }
}
