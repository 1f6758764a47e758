/*
 * Converts enum constants to their ordinal numbers and back, with Integer.MAX_VALUE standing for
 * null in both directions. The constructor indexes every constant of the enum by ordinal once, so
 * decode is a map lookup. A number that is neither the null sentinel nor a known ordinal causes an
 * IllegalArgumentException.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

public class EnumOrdinalConverter<T extends Enum<?>> implements TypeConverter<Number, T> {

    private Class<T> enumType;
    /**
     * Keyed by ordinal; for an enum with constants A, B, C it holds 0→A, 1→B, 2→C.
     */
    private HashMap<Integer, T> ordinalMap;
    private static final String errorFormat = decodeString("");

    public EnumOrdinalConverter(Class<T> enumType) {
        ordinalMap = new HashMap<Integer, T>();
        this.enumType = enumType;
        for (T e : enumType.getEnumConstants()) {
            ordinalMap.put(e.ordinal(), e);
        }
    }

    // Reverses the XOR masking applied to the embedded strings.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with a mask picked by its position modulo 5, so the five masks
        // repeat in a cycle.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 44;
                    break;
                case 1:
                    mask = 73;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 3;
                    break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }

    @Override
    public Number encode(T subject) {
        if (subject == null) {
            // Integer.MAX_VALUE marks null, since no real ordinal reaches that value in practice.
            return Integer.MAX_VALUE;
        }
        return subject.ordinal();
    }

    @Override
    public T decode(Number data) {
        // data must be non-null. Integer.equals matches only another Integer, so a Long holding
        // the same value fails this test and goes on to the ordinal lookup.
        if (data.equals(Integer.MAX_VALUE)) {
            return null;
        }
        else if (ordinalMap.containsKey(data.intValue())) {
            return ordinalMap.get(data.intValue());
        } else {
            // With the A, B, C enum above, decode(5) reaches this line and the message is
            // formatted from the enum class and 5.
            throw new IllegalArgumentException(String.format(errorFormat, enumType, data.intValue()));
        }
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<T> getTargetType() {
        return enumType;
    }
}
