/*
 * Adds a numeric "backgroundColor" binding for View. The getter reports the color only when the
 * background is a ColorDrawable and gives null otherwise. The setter passes the Number's int value
 * to setBackgroundColor.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

/**
 * Registers the background color property of views.
 */
final class BackgroundPropertyRegistrar {
    static void register(PropertyResolver resolver) {
        resolver.addBinding(ViewBinding.create("backgroundColor", BindingKind.NUMERIC, DebugFlags2.forType(Number.class),
                PropertyAdapter.of(View.class,
                        (View view) -> view.getBackground() instanceof ColorDrawable
                                ? (Number) ((ColorDrawable) view.getBackground()).getColor() : null,
                        (View view, Number value) -> view.setBackgroundColor(value.intValue()))));
    }
}
