/*
 * Registers the text, padding and visibility handlers on a PropertyResolver and checks the
 * ViewBindings it returns, without starting the SDK. A binding writes and reads a view property as
 * JSON values. It refuses and logs a wrong value type, a null or a view of another class without
 * changing the view, and it throws JSONException when reading such a view. The resolver also maps
 * each hooked setter Method back to the bindings it affects.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** View property bindings: codecs, converters, setters bound for hooking (no start). */
@RunWith(RobolectricTestRunner.class)
public class VisualBindingTest {
    @Test
    public void bindingsConvertCheckAndBindSetters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PropertyResolver resolver = new PropertyResolver();
        TextPropertyRegistrar.register(resolver);
        PaddingPropertyRegistrar.register(resolver);
        VisibilityPropertyRegistrar.register(resolver);
        TextView text = new TextView(app);
        ImageView image = new ImageView(app);

        ViewBinding<?, ?, ?> size = resolver.getBinding(text, "textSize");
        size.writeValue(text, 42);
        // The 42 is read back as a Number, and floatValue() compares it whatever numeric type the
        // reader returns.
        assertEquals(42f, ((Number) size.readValue(text)).floatValue(), 0f);
        size.writeValue(text, "big");   // wrong JSON type: refused, logged
        size.writeValue(text, null);    // no value: refused, logged
        assertEquals(42f, text.getTextSize(), 0f);
        // An ImageView gets no textSize binding, yet the TextView's binding can still be called on
        // one, which the next lines check.
        assertNull(resolver.getBinding(image, "textSize"));
        try {
            size.readValue(image);
            assertTrue("read on a view of another type", false);
        } catch (JSONException expected) {
        }
        size.writeValue(image, 10);     // other view type: refused, logged

        text.setPadding(1, 2, 3, 4);
        // Only the right padding changes; the other three keep the values set just before.
        resolver.getBinding(text, "paddingRight").writeValue(text, 17);
        assertEquals(17, text.getPaddingRight());
        assertEquals(1, text.getPaddingLeft());
        assertEquals(4, text.getPaddingBottom());

        // a numeric property limited to the values of its format map
        ViewBinding<?, ?, ?> visibility = resolver.getBinding(image, "visibility");
        visibility.writeValue(image, 8);
        assertEquals(View.GONE, image.getVisibility());
        // 5 is not in the format map, so the write is refused and the view stays GONE; reading
        // returns 8, GONE's value.
        visibility.writeValue(image, 5);
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(8, visibility.readValue(image));

        // the hooked setters each lead back to their binding
        assertSame(size, resolver.getBindings(TextView.class.getMethod("setTextSize", int.class, float.class)).get(0));
        assertEquals("paddingRight", resolver.getBindings(
                View.class.getMethod("setPadding", int.class, int.class, int.class, int.class)).get(0).getName());
        ViewBinding<?, ?, ?> style = resolver.getBindings(TextView.class.getMethod("setTypeface", Typeface.class, int.class)).get(0);
        assertEquals("textStyle", style.getName());
        // setTypeface(Typeface, int) leads to the textStyle binding, and writing ITALIC through it
        // gives the text an italic typeface.
        style.writeValue(text, Typeface.ITALIC);
        assertEquals(Typeface.ITALIC, text.getTypeface().getStyle());
    }
}
