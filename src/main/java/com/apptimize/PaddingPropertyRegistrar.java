/*
 * Builds one RightPaddingProperty named after View::getPaddingRight and registers it as the
 * numeric "paddingRight" binding. It passes the property too, so the resolver looks up and hooks
 * its setter.
 */
package com.apptimize;

import android.view.View;

/**
 * Registers the right padding property (hooked).
 */
final class PaddingPropertyRegistrar {
    static void register(PropertyResolver resolver) {
        final RightPaddingProperty right = new RightPaddingProperty(View.class, Number.class,
                MutableProperty.nameOf((MutableProperty.Getter<View, Integer>) View::getPaddingRight));
        resolver.addBinding(ViewBinding.create("paddingRight", BindingKind.NUMERIC, DebugFlags2.forType(Number.class), right), right);
    }
}
