/*
 * Condition operand that resolves to the entry under its key in the evaluation context's values.
 * writeTo stores the key in the given JSON object, and logMissing logs the key at verbose level.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Condition operand: the attribute of the given name, compared as it is. */
final class StringProvider extends Provider {
    private final String key;

    StringProvider(String key) {
        this.key = key;
    }

    @Override
    public Object resolve(EvalContext context) {
        return context.getValues().get(key);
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
