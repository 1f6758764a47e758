/*
 * Adds one numeric binding named textResource to the resolver; its value is a string resource id,
 * which is looked up in the given Resources and set as a TextView's text.
 */
package com.apptimize;

import android.content.res.Resources;
import android.widget.TextView;

/**
 * Registers the text of text views taken from an app string resource (by resource id).
 */
final class ResourcePropertyRegistrar {
    static void register(PropertyResolver resolver, final Resources resources) {
        // The getter returns null because a TextView keeps no resource id; an unknown id makes
        // getString throw Resources.NotFoundException.
        resolver.addBinding(ViewBinding.create("textResource", BindingKind.NUMERIC, DebugFlags2.forType(Number.class),
                PropertyAdapter.of(TextView.class,
                        (TextView view) -> null,
                        (TextView view, Number value) -> setText(view, resources.getString(value.intValue())))));
    }

    /** The resource id cannot be read back, so the text is set only when it differs. */
    private static void setText(TextView view, String text) {
        if (!text.contentEquals(view.getText())) {
            view.setText(text);
        }
    }
}
