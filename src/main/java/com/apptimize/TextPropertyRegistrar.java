/*
 * Adds three TextView bindings to a PropertyResolver. Text uses plain getter and setter lambdas,
 * while text size and style use dedicated property objects that are also passed as the second
 * addBinding argument. The two numeric bindings are paired with converters between JSON numbers
 * and Java number types.
 */
package com.apptimize;

import android.widget.TextView;

/**
 * Registers the text properties: text, text size (px, hooked) and text style (hooked).
 */
final class TextPropertyRegistrar {
    static void register(PropertyResolver resolver) {
        resolver.addBinding(ViewBinding.create("text", BindingKind.STRING, DebugFlags2.forType(String.class),
                PropertyAdapter.of(TextView.class,
                        (TextView view) -> view.getText() == null ? null : view.getText().toString(),
                        (TextView view, String value) -> view.setText(value))));

        final TextSizeProperty size = new TextSizeProperty(TextView.class, float.class,
                MutableProperty.nameOf((MutableProperty.Getter<TextView, Float>) TextView::getTextSize));
        resolver.addBinding(ViewBinding.create("textSize", BindingKind.NUMERIC, new FloatConverter(), size), size);

        final TextStyleAccessor style = new TextStyleAccessor();
        resolver.addBinding(ViewBinding.create("textStyle", BindingKind.NUMERIC, new IntConverter(), style), style);
    }

    /** Converts JSON numbers to float property values and back. */
    private static final class FloatConverter implements TypeConverter<Number, Float> {
        @Override
        public Class<Number> getSourceType() {
            return Number.class;
        }

        @Override
        public Class<Float> getTargetType() {
            return Float.class;
        }

        @Override
        public Float decode(Number value) {
            // Any JSON number is narrowed to float, e.g. an integer 14 becomes 14.0f and a double
            // with more precision is rounded.
            return value.floatValue();
        }

        @Override
        public Number encode(Float value) {
            // A Float is already a Number, so encoding returns it unchanged.
            return value;
        }
    }
}
