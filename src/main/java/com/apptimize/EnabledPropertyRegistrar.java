/*
 * Adds a boolean binding named "enabled" that reads View.isEnabled and writes View.setEnabled
 * through an identity converter, then passes the resolver to ProgressBarAttributes.
 */
package com.apptimize;

import android.view.View;

/**
 * Registers the enabled property of views and the progress bar attributes.
 */
final class EnabledPropertyRegistrar {
    static void register(PropertyResolver resolver) {
        resolver.addBinding(ViewBinding.create("enabled", BindingKind.BOOLEAN, DebugFlags2.forType(Boolean.class),
                PropertyAdapter.of(View.class,
                        (View view) -> view.isEnabled(),
                        (View view, Boolean value) -> view.setEnabled(value))));
        ProgressBarAttributes.registerAttributes(resolver);
    }
}
