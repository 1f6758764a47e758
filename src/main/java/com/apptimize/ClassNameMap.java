/*
 * Builds a string-keyed map that describes a class. The class name is stored under a key chosen by
 * the caller. When they are given, the parent activity class name and a page adapter position are
 * stored under fixed keys from the STRINGS table. The constructor inputs are also kept in final
 * fields for direct access.
 */
package com.apptimize;

import java.util.HashMap;

final class ClassNameMap extends HashMap<String, Object> {
    private static final String[] STRINGS = {
        decode(""),
        decode(""),
    };

    final String classKey;
    final Class classValue;
    final Class parentActivityClass;
    final Integer pageAdapterPosition;

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // XORs each character with a mask chosen by its index modulo 5, so running the routine
        // twice restores the input. The result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 82;
                    break;
                case 1:
                    mask = 1;
                    break;
                case 2:
                    mask = 90;
                    break;
                case 3:
                    mask = 78;
                    break;
                default:
                    mask = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    ClassNameMap(String classKey, Class classValue, Class parentActivityClass, Integer pageAdapterPosition) {
        this.classKey = classKey;
        this.classValue = classValue;
        this.parentActivityClass = parentActivityClass;
        this.pageAdapterPosition = pageAdapterPosition;
        // classValue must be non-null because its name is read unconditionally. The two optional
        // entries are skipped when their argument is null.
        this.put(classKey, classValue.getName());
        if (parentActivityClass != null) {
            this.put(STRINGS[1], parentActivityClass.getName());
        }
        if (pageAdapterPosition != null) {
            this.put(STRINGS[0], pageAdapterPosition);
        }
    }
}
