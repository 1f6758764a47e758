/*
 * Holds the variant's Double and reports the type name "double"; the key, default flag, conditions
 * and overrides are passed to the ExperimentValue base.
 */
package com.apptimize;

/** The value a variant gives to a dynamic variable of type Double. */
final class DoubleValue extends ExperimentValue {
    static final String TYPE_NAME = "double";

    private final Double value;

    DoubleValue(String key, Double value, boolean usesDefault, ConditionSet conditions, OverrideSet overrides) {
        super(key, usesDefault, conditions, overrides);
        this.value = value;
    }

    @Override
    String getType() {
        return TYPE_NAME;
    }

    @Override
    Object getValue() {
        return value;
    }
}
