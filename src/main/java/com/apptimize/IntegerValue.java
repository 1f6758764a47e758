/*
 * Subclass of ExperimentValue holding an Integer under the "int" type name, which
 * ExperimentValue.fromJson matches to read it back with getInt.
 */
package com.apptimize;

/** The value a variant gives to a dynamic variable of type Integer. */
final class IntegerValue extends ExperimentValue {
    /**
     * Must equal the name fromJson checks, or stored values of this kind would fail to load.
     */
    static final String TYPE_NAME = "int";

    private final Integer value;

    IntegerValue(String key, Integer value, boolean usesDefault, ConditionSet conditions, OverrideSet overrides) {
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
