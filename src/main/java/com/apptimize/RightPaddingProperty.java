/*
 * Mutable property for the right padding of a View. getMethod names View.setPadding, the
 * four-argument setter, through a Setter4 method reference. setValue reads the current left, top
 * and bottom padding and passes them back unchanged, so only the right side changes. The Number is
 * narrowed with intValue(), so 12.9 becomes 12 pixels, and a null value throws
 * NullPointerException.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

final class RightPaddingProperty extends MutableProperty<Number, View> {
    private final static String methodName = decodeString("");

    // Reverses the XOR scrambling of the embedded string.
    private static String decodeString(String encoded) {
        // Decodes methodName once at class load with this class's own five-key XOR cycle; index 5
        // wraps back to key 64.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 64;
                break;
            case 1:
                key = 70;
                break;
            case 2:
                key = 109;
                break;
            case 3:
                key = 117;
                break;
            default:
                key = 8;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /* package private constructor */
    RightPaddingProperty(Class viewClass, Class returnType, String methodName) {
        super(viewClass, returnType, methodName);
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // The cast to Setter4<View> picks the setPadding(int, int, int, int) overload for
        // methodOf.
        return methodOf((Setter4<View>) View::setPadding);
    }

    @Override
    public void setValue(View target, Number value) {
        // Reading the other three paddings first is needed because setPadding replaces all four
        // sides at once.
        target.setPadding(target.getPaddingLeft(), target.getPaddingTop(), value.intValue(), target.getPaddingBottom());
    }
}
