/*
 * String-typed ExperimentValue whose key, default flag, conditions and overrides go to the base
 * class. getValue and getStringValue both return the same stored string, unchecked, so it may be
 * null.
 */
package com.apptimize;

/** The value a variant gives to a dynamic variable of type String. */
final class StringExperimentValue extends ExperimentValue {
    static final String TYPE_NAME = "string";

    private final String value;

    StringExperimentValue(String key, String value, boolean usesDefault, ConditionSet conditions, OverrideSet overrides) {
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

    String getStringValue() {
        return value;
    }
}
