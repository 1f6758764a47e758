/*
 * Resolves a condition operand by reading one attribute from the context's values and turning it
 * into a number, or null when that fails.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Condition operand: the attribute of the given name read as a number (text holding a number is parsed). */
final class NumberProvider extends Provider {
    private final String key;

    NumberProvider(String key) {
        this.key = key;
    }

    @Override
    public Object resolve(EvalContext context) {
        Object value = context.getValues().get(key);
        if (value instanceof String) {
            try {
                // Text is parsed as a double: "42" gives 42.0, " 3.5 " gives 3.5 because
                // Double.valueOf trims spaces, and "abc" gives null.
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Numbers pass through with their own type. Booleans, missing keys and anything else give
        // null.
        return value instanceof Number ? value : null;
    }

    @Override
    public void writeTo(JSONObject obj) throws JSONException {
        obj.put("", key);
    }

    @Override
    public void logMissing() {
        ApptimizeLogger.verboseTagged(Condition.logTag, key);
    }
}
