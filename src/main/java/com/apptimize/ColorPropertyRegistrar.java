/*
 * Binds the numeric property textColor to TextView. A read boxes getCurrentTextColor, and a write
 * passes the number's intValue to setTextColor, so a stored 0xFFFF0000 sets opaque red.
 */
package com.apptimize;

import android.widget.TextView;

/**
 * Registers the text color property.
 */
final class ColorPropertyRegistrar {
    static void register(PropertyResolver resolver) {
        resolver.addBinding(ViewBinding.create("textColor", BindingKind.NUMERIC, DebugFlags2.forType(Number.class),
                PropertyAdapter.of(TextView.class,
                        (TextView view) -> (Number) view.getCurrentTextColor(),
                        (TextView view, Number value) -> view.setTextColor(value.intValue()))));
    }
}
