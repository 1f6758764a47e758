/*
 * Base of the typed values a variant assigns: holds the key, the usesDefault flag, a ConditionSet
 * and an OverrideSet, and leaves the type name and value to subclasses. toJson writes type, key,
 * value and flag, then lets the condition and override sets add their own fields to the same
 * object; fromJson reads them back and picks the subclass by the "type" string. As a Visitable it
 * is a leaf whose filters and overrides come from its two sets.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A value a variant gives to a dynamic variable or code block, under the value's own conditions. */
abstract class ExperimentValue extends Debug implements Visitable, RuleHolder {
    static final String TYPE = "type";
    static final String KEY = "key";
    static final String VALUE = "value";
    static final String USES_DEFAULT = "usesDefault";

    private final String key;
    private final boolean usesDefault;
    private final ConditionSet conditions;
    private final OverrideSet overrides;

    ExperimentValue(String key, boolean usesDefault, ConditionSet conditions, OverrideSet overrides) {
        this.key = key;
        this.usesDefault = usesDefault;
        // Null sets are replaced by EMPTY, so the getters and toJson never need a null check.
        this.conditions = conditions != null ? conditions : ConditionSet.EMPTY;
        this.overrides = overrides != null ? overrides : OverrideSet.EMPTY;
    }

    String getKey() {
        return key;
    }

    /** @return the value kind: "string", "int", "double" or "code" */
    abstract String getType();

    abstract Object getValue();

    /** @return whether the variable keeps its default value in this variant */
    boolean usesDefault() {
        return usesDefault;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(TYPE, getType());
            json.put(KEY, key);
            json.put(VALUE, getValue());
            json.put(USES_DEFAULT, usesDefault);
            // The condition and override sets write into the same JSON object, next to type, key
            // and value.
            conditions.toJson(json);
            overrides.toJson(json);
        } catch (JSONException e) {
            // A JSONException is turned into an unchecked exception, so toJson declares no checked
            // exception.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Reads a value or a bundle written by toJson(). */
    static Debug fromJson(JSONObject json, Config config) throws JSONException {
        String type = json.getString(TYPE);
        // The key is optional and becomes null when absent; a missing usesDefault reads as false.
        String key = json.optString(KEY, null);
        boolean usesDefault = json.optBoolean(USES_DEFAULT);
        ConditionSet conditions = ConditionSet.fromJson(json, config);
        OverrideSet overrides = OverrideSet.fromJson(json, config);
        // Dispatch is by exact type string; the value is read with the matching typed getter,
        // which throws JSONException if it is missing or of the wrong kind.
        if (StringExperimentValue.TYPE_NAME.equals(type)) {
            return new StringExperimentValue(key, json.getString(VALUE), usesDefault, conditions, overrides);
        } else if (IntegerValue.TYPE_NAME.equals(type)) {
            return new IntegerValue(key, json.getInt(VALUE), usesDefault, conditions, overrides);
        } else if (DoubleValue.TYPE_NAME.equals(type)) {
            return new DoubleValue(key, json.getDouble(VALUE), usesDefault, conditions, overrides);
        } else if (TestMethodSpec.TYPE_NAME.equals(type)) {
            return new TestMethodSpec(key, json.getString(VALUE), usesDefault, conditions, overrides);
        } else if (BundleValue.TYPE_NAME.equals(type)) {
            // Bundles read their own fields and receive the already parsed condition and override
            // sets.
            return BundleValue.fromJson(json, conditions, overrides);
        }
        // Any other type string throws, with the type itself as the message.
        throw new JSONException(type);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Visitable> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public List<Condition> getFilters() {
        return conditions.getAllConditions();
    }

    @Override
    public List<Condition> getOverrides() {
        return overrides.getConditions();
    }
}
