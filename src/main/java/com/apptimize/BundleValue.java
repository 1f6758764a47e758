/*
 * A metadata node for a visual-change bundle with its own conditions and overrides. As a
 * RuleHolder it exposes both condition lists, and as a Visitable it is a leaf with no children.
 * toJson writes the type tag and the bundle, then lets the condition and override sets add their
 * own keys to the same object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A bundle of visual changes a variant applies, under the bundle's own conditions. */
final class BundleValue extends Debug implements Visitable, RuleHolder {
    static final String TYPE_NAME = "bundle";
    private static final String BUNDLE = "bundle";

    private final UpdateBundle bundle;
    private final ConditionSet conditions;
    private final OverrideSet overrides;

    BundleValue(UpdateBundle bundle, ConditionSet conditions, OverrideSet overrides) {
        this.bundle = bundle;
        // Null sets become the EMPTY constants, so getFilters, getOverrides and toJson never call
        // through a null set.
        this.conditions = conditions != null ? conditions : ConditionSet.EMPTY;
        this.overrides = overrides != null ? overrides : OverrideSet.EMPTY;
    }

    static BundleValue fromJson(JSONObject json, ConditionSet conditions, OverrideSet overrides) throws JSONException {
        // Only the bundle is read from this JSON, and the condition and override sets are passed
        // in by the caller.
        return new BundleValue(UpdateBundle.fromJson(json.getJSONObject(BUNDLE)), conditions, overrides);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ExperimentValue.TYPE, TYPE_NAME);
        json.put(BUNDLE, bundle.toJson());
        conditions.toJson(json);
        overrides.toJson(json);
        return json;
    }

    UpdateBundle getBundle() {
        return bundle;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Double dispatch: the visitor's accept overload for BundleValue decides the result.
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
