/*
 * A typed handle for a dynamic variable that holds its name, a type tag and a default value. It
 * reads its current value from the active SDK instance. Each create* factory builds a candidate
 * and passes it to VariableRegistry.getOrRegisterVar, and callers must keep the returned object,
 * since the candidate may be dropped.
 */
package com.apptimize;

/**
 * A dynamic variable: a named value with a default that running experiments may change.
 * Made through the create* factories, which return the already registered variable of the same
 * name and type if there is one.
 */
public class ApptimizeVar<T> {
    /**
     * These type tags go into the type field, one for each value kind the factories create.
     */
    static final String TYPE_STRING = "string";
    static final String TYPE_INTEGER = "int";
    static final String TYPE_DOUBLE = "double";

    final String name;
    final String type;
    final T defaultValue;

    ApptimizeVar(String name, String type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return VariableRegistry.getOrRegisterVar(new ApptimizeVar<String>(name, TYPE_STRING, defaultValue));
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return VariableRegistry.getOrRegisterVar(new ApptimizeVar<Integer>(name, TYPE_INTEGER, defaultValue));
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return VariableRegistry.getOrRegisterVar(new ApptimizeVar<Double>(name, TYPE_DOUBLE, defaultValue));
    }

    public String getName() {
        return name;
    }

    /** @return the value chosen by the running experiments, or the default */
    public T value() {
        // With no active SDK instance (Apptimize.active() returns null), the default is returned
        // without consulting any experiment. Otherwise the value, including any fallback, is left
        // to getVariableValue.
        ApptimizeConfig sdk = Apptimize.active();
        return sdk == null ? defaultValue : sdk.getVariableValue(this);
    }
}
