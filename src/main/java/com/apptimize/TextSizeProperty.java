/*
 * Mutable property for a TextView's text size. getMethod names the two-argument setTextSize(int,
 * float) overload through a Setter2 reference. setValue always passes TypedValue.COMPLEX_UNIT_PX,
 * so the value is taken as pixels rather than scaled units. A value of 24f sets a 24-pixel text
 * size, and a null Float throws NullPointerException when unboxed.
 */
package com.apptimize;

import android.util.TypedValue;
import android.widget.TextView;

import java.lang.reflect.Method;

final class TextSizeProperty extends MutableProperty<Float, TextView> {
    private final static String methodName = decodeString("");

    // Reverses the XOR scrambling of the embedded string.
    private static String decodeString(String encoded) {
        // Decodes methodName once at class load with this class's own five-key XOR cycle; index 4
        // uses key 85.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 9;
                break;
            case 1:
                key = 60;
                break;
            case 2:
                key = 55;
                break;
            case 3:
                key = 91;
                break;
            default:
                key = 85;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /* package private constructor */
    TextSizeProperty(Class viewClass, Class returnType, String methodName) {
        super(viewClass, returnType, methodName);
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // The Setter2 cast with an Integer unit and a Float size selects the unit-taking overload
        // rather than setTextSize(float).
        return methodOf((Setter2<TextView, Integer, Float>) TextView::setTextSize);
    }

    @Override
    public void setValue(TextView target, Float value) {
        target.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
    }
}
