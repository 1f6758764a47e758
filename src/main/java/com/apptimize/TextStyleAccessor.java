/*
 * Exposes a TextView's text style as an Integer property, so callers can read it and write it
 * generically. Reading looks at both the typeface and the paint, so synthetic bold or italic
 * counts as styled. Writing keeps the current typeface and changes only its style.
 */
package com.apptimize;

import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.reflect.Method;

public class TextStyleAccessor implements ReflectiveProperty<Integer, TextView> {
    private static final String methodName = decode("");
    @Override
    public Class<TextView> getViewType() {
        return TextView.class;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // The lookup matches the setter by its parameter types (Typeface, int) rather than by
        // name.
        return MutableProperty.findByParameters(TextView.class, new Class[] {Typeface.class, int.class});
    }

    @Override
    public void setValue(TextView target, Integer value) {
        // The existing typeface is passed back in, so only the style changes. A null value fails
        // when it is unboxed to int.
        target.setTypeface(target.getTypeface(), value);
    }

    @Override
    public Integer getValue(TextView target) {
        return computeStyle(target);
    }

    private static int computeStyle(TextView textView) {
        Typeface typeface = textView.getTypeface();
        // A view with no typeface set reports NORMAL.
        if (null == typeface) {
            return Typeface.NORMAL;
        }

        // Fake bold on the paint counts as bold, even when the typeface itself is regular.
        boolean bold = typeface.isBold() || textView.getPaint().isFakeBoldText();
        // Any non-zero skew counts as italic. For example, a regular typeface with skew -0.25 and
        // fake bold set gives bold = true and italic = true, so the result is BOLD_ITALIC.
        boolean italic = typeface.isItalic()
                || textView.getPaint().getTextSkewX() != 0;
        if (!bold && !italic) {
            return Typeface.NORMAL;
        } else if (bold && !italic) {
            return Typeface.BOLD;
        } else if (!bold && italic) {
            return Typeface.ITALIC;
        }
        // This is reached only when both bold and italic are true.
        return Typeface.BOLD_ITALIC;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            // Each character is XORed with a mask picked by its index mod 5. For example, index 3
            // gives 3 % 5 = 3, so the mask is 123.
            switch (i % 5) {
                case 0:
                    mask = 13;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 91;
                    break;
                case 3:
                    mask = 123;
                    break;
                default:
                    mask = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
