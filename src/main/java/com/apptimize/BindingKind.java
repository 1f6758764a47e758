/*
 * Shared codec instances for numeric, boolean and string values, each tied to its value class.
 * toJson writes a property as an object holding the name and the value, with the value converted
 * by JsonUtil.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value codecs of the plain kinds of property values; a property is described with the
 * name and value keys the view monitor reads.
 */
class BindingKind<S> implements ValueCodec<S> {
    static final BindingKind<Number> NUMERIC = new BindingKind<Number>(Number.class);
    static final BindingKind<Boolean> BOOLEAN = new BindingKind<Boolean>(Boolean.class);
    static final BindingKind<String> STRING = new BindingKind<String>(String.class);

    private final Class<S> valueClass;

    BindingKind(Class<S> valueClass) {
        this.valueClass = valueClass;
    }

    @Override
    public Class<S> getValueClass() {
        return valueClass;
    }

    @Override
    public JSONObject toJson(String name, S value) throws JSONException {
        final JSONObject result = new JSONObject();
        // The name and value keys are taken from the ViewMonitor.strings table at indexes 5 and 6,
        // the same keys the view monitor reads.
        result.put(ViewMonitor.strings[5], name);
        result.put(ViewMonitor.strings[6], JsonUtil.toJsonValue(value));
        return result;
    }
}
