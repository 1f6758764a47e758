/*
 * Maps JSON numbers to Integer property values and back.
 */
package com.apptimize;

/**
 * Converts JSON numbers to int property values and back.
 */
final class IntConverter implements TypeConverter<Number, Integer> {
    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }

    @Override
    public Integer decode(Number value) {
        // intValue truncates and wraps: 3.7 becomes 3, and a long outside int range wraps around.
        return value.intValue();
    }

    @Override
    public Number encode(Integer value) {
        // An Integer is already a Number, so it is returned as is.
        return value;
    }
}
