/*
 * ExperimentValue of type "code" whose value is a method name. The base class keeps the key,
 * default flag, conditions and overrides, and getValue and getMethodName both return that name.
 */
package com.apptimize;

/** The value a variant gives to a code-block test: the name of the test method to run. */
final class TestMethodSpec extends ExperimentValue {
    static final String TYPE_NAME = "code";

    private final String methodName;

    TestMethodSpec(String key, String methodName, boolean usesDefault, ConditionSet conditions, OverrideSet overrides) {
        super(key, usesDefault, conditions, overrides);
        this.methodName = methodName;
    }

    String getMethodName() {
        return methodName;
    }

    @Override
    String getType() {
        return TYPE_NAME;
    }

    @Override
    Object getValue() {
        return methodName;
    }
}
