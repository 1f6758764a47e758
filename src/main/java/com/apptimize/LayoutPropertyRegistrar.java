/*
 * Adds two numeric view bindings, width and height, that read and write the view's layout params.
 * Both setters go through setSize, where a flag picks the dimension.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/**
 * Registers the layout width and height properties of views.
 */
final class LayoutPropertyRegistrar {
    static void register(PropertyResolver resolver) {
        // The getter yields null for a view that has no layout params. The setter truncates any
        // Number to an int, so 12.7 becomes 12.
        resolver.addBinding(ViewBinding.create("width", BindingKind.NUMERIC, DebugFlags2.forType(Number.class),
                PropertyAdapter.of(View.class,
                        (View view) -> view.getLayoutParams() == null ? null : (Number) view.getLayoutParams().width,
                        (View view, Number value) -> setSize(view, value.intValue(), true))));
        resolver.addBinding(ViewBinding.create("height", BindingKind.NUMERIC, DebugFlags2.forType(Number.class),
                PropertyAdapter.of(View.class,
                        (View view) -> view.getLayoutParams() == null ? null : (Number) view.getLayoutParams().height,
                        (View view, Number value) -> setSize(view, value.intValue(), false))));
    }

    private static void setSize(View view, int size, boolean width) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            // Writing a size needs existing params. A view without them fails with ApplyException,
            // and no params are created for it.
            throw new ApplyException(view.toString());
        }
        if (width) {
            params.width = size;
        } else {
            params.height = size;
        }
        // Setting the params back, rather than only changing their fields, is what makes the view
        // take up the new size.
        view.setLayoutParams(params);
    }
}
