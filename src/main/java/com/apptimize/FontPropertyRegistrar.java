/*
 * Binds a string "fontFamily" property to text views: reading always gives null, and writing
 * builds a typeface of the given family while keeping the view's current style.
 */
package com.apptimize;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Registers the font family property of text views (keeps the text style).
 */
final class FontPropertyRegistrar {
    static void register(PropertyResolver resolver) {
        resolver.addBinding(ViewBinding.create("fontFamily", BindingKind.STRING, DebugFlags2.forType(String.class),
                PropertyAdapter.of(TextView.class,
                        (TextView view) -> null,
                        (TextView view, String value) -> setFamily(view, value))));
    }

    /** The family cannot be read back, so the typeface is set only when it differs. */
    private static void setFamily(TextView view, String family) {
        final Typeface current = view.getTypeface();
        // Keeps the current style (bold, italic); a view with no typeface is treated as NORMAL.
        final Typeface typeface = Typeface.create(family, current == null ? Typeface.NORMAL : current.getStyle());
        // Setting the typeface only when it differs avoids changing the view when the family
        // already matches.
        if (!typeface.equals(current)) {
            view.setTypeface(typeface);
        }
    }
}
