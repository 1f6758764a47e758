/*
 * Registers three ProgressBar properties with a PropertyResolver. Each is a ViewBinding that pairs
 * a name, a kind, a value converter and a PropertyAdapter naming the property and its primitive
 * type. Two are int properties converted by IntConverter, and one is a boolean property converted
 * by DebugFlags2.forType(Boolean.class).
 */
package com.apptimize;

import android.widget.ProgressBar;

public class ProgressBarAttributes {
    static public void registerAttributes(PropertyResolver resolver) {
        // Binding names and property names both come from the strings table.
        resolver.addBinding(ViewBinding.create(
                strings[5],
                BindingKind.NUMERIC,
                new IntConverter(),
                PropertyAdapter.<ProgressBar,Integer>create(ProgressBar.class, int.class,strings[2])
        ));

        resolver.addBinding(ViewBinding.create(
                strings[1],
                BindingKind.NUMERIC,
                new IntConverter(),
                PropertyAdapter.<ProgressBar,Integer>create(ProgressBar.class, int.class,strings[3])
        ));

        resolver.addBinding(ViewBinding.create(
                strings[0],
                BindingKind.BOOLEAN,
                DebugFlags2.forType(Boolean.class),
                PropertyAdapter.<ProgressBar,Boolean>create(ProgressBar.class, boolean.class,strings[4])
        ));
    }
    static private final String[] strings;
    static {
        // Built in the static initializer, which completes before any call to registerAttributes,
        // so the names are ready when the bindings are created.
        final String[] encoded = { "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int ii = 0; ii < encoded.length; ++ii) {
            char[] array = encoded[ii].toCharArray();
            for (int cursor = 0; cursor < array.length; ++cursor) {
                array[cursor] ^= (cursor % 5 == 0 ? 0xd : cursor % 5 == 1 ? 0x42 : cursor % 5 == 2 ? 0x1c : cursor % 5 == 3 ? 0x6e : 0x4b);
            }
            decoded[ii] = new String(array).intern();
        }
        strings = decoded;
    }
}
