/*
 * Adds one numeric binding named "alpha". Reading boxes View.getAlpha() as a Number; writing
 * narrows any Number to float for View.setAlpha, so a double 0.5 is set as 0.5f.
 */
package com.apptimize;

import android.view.View;

/**
 * Registers the alpha property of views.
 */
final class AlphaPropertyRegistrar {
    static void register(PropertyResolver resolver) {
        resolver.addBinding(ViewBinding.create("alpha", BindingKind.NUMERIC, DebugFlags2.forType(Number.class),
                PropertyAdapter.of(View.class,
                        (View view) -> (Number) view.getAlpha(),
                        (View view, Number value) -> view.setAlpha(value.floatValue()))));
    }
}
