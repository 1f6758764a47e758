/*
 * Parses, holds and re-serialises one variant of a test. fromJson reads its values and goal names
 * from arrays (missing arrays give empty lists) and its conditions and overrides from the same
 * object; optional ids and names become null when absent. toJson writes everything back in the
 * same shape. As a tree node it exposes its goals and Visitable values as children, and as a
 * RuleHolder it gives its targeting conditions as filters and its override conditions as
 * overrides.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of a test in the metadata (its id is the "experiment id"): the values it gives, the goals it
 * is measured by, its targeting conditions and override conditions.
 */
final class Experiment2 implements Visitable, RuleHolder {
    private static final String ID = "id";
    private static final String TEST_ID = "testId";
    private static final String NAME = "name";
    private static final String VARIANT = "variant";
    private static final String LAST_RUN = "lastRun";
    private static final String GOALS = "goals";
    private static final String VALUES = "values";

    private final ConditionSet conditions;
    private final OverrideSet overrides;
    private final long id;
    private final Long testId;
    private final String testName;
    private final String variantName;
    private final List<Debug> values;
    private final Long lastRunTime;
    private final List<Goal> goals;

    Experiment2(ConditionSet conditions, OverrideSet overrides, long id, Long testId, String testName,
                String variantName, List<Debug> values, Long lastRunTime) {
        // Variants built through this constructor have no goals.
        this(conditions, overrides, id, testId, testName, variantName, values, lastRunTime,
                Collections.<Goal>emptyList());
    }

    private Experiment2(ConditionSet conditions, OverrideSet overrides, long id, Long testId, String testName,
                        String variantName, List<Debug> values, Long lastRunTime, List<Goal> goals) {
        this.conditions = conditions;
        this.overrides = overrides;
        this.id = id;
        this.testId = testId;
        this.testName = testName;
        this.variantName = variantName;
        // The values are copied before wrapping, so later changes to the caller's list do not show
        // here; the goals are only wrapped.
        this.values = Collections.unmodifiableList(new ArrayList<Debug>(values));
        this.lastRunTime = lastRunTime;
        this.goals = Collections.unmodifiableList(goals);
    }

    static Experiment2 fromJson(JSONObject json, Config config) throws JSONException {
        List<Debug> values = new ArrayList<Debug>();
        JSONArray valuesJson = json.optJSONArray(VALUES);
        if (valuesJson != null) {
            for (int i = 0; i < valuesJson.length(); i++) {
                values.add(ExperimentValue.fromJson(valuesJson.getJSONObject(i), config));
            }
        }
        List<Goal> goals = new ArrayList<Goal>();
        JSONArray goalsJson = json.optJSONArray(GOALS);
        if (goalsJson != null) {
            for (int i = 0; i < goalsJson.length(); i++) {
                // Goal entries are plain strings, and each one becomes a Goal by that name.
                goals.add(new Goal(goalsJson.getString(i)));
            }
        }
        // id is required, and getLong throws JSONException without it. testId and lastRun become
        // null when their keys are absent, and name and variant default to null.
        return new Experiment2(ConditionSet.fromJson(json, config), OverrideSet.fromJson(json, config),
                json.getLong(ID), json.has(TEST_ID) ? json.getLong(TEST_ID) : null, json.optString(NAME, null),
                json.optString(VARIANT, null), values, json.has(LAST_RUN) ? json.getLong(LAST_RUN) : null, goals);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID, id);
        // putOpt skips null values, so absent optional fields stay absent in the output instead of
        // being written as null.
        json.putOpt(TEST_ID, testId);
        json.putOpt(NAME, testName);
        json.putOpt(VARIANT, variantName);
        json.putOpt(LAST_RUN, lastRunTime);
        JSONArray goalsJson = new JSONArray();
        for (Goal goal : goals) {
            goalsJson.put(goal.getName());
        }
        json.put(GOALS, goalsJson);
        JSONArray valuesJson = new JSONArray();
        for (Debug value : values) {
            // Only ExperimentValue and BundleValue entries are written; a value of any other Debug
            // type is left out of the JSON.
            if (value instanceof ExperimentValue) {
                valuesJson.put(((ExperimentValue) value).toJson());
            } else if (value instanceof BundleValue) {
                valuesJson.put(((BundleValue) value).toJson());
            }
        }
        json.put(VALUES, valuesJson);
        // Conditions and overrides are written into the variant's own object, which is where
        // fromJson expects them.
        conditions.toJson(json);
        overrides.toJson(json);
        return json;
    }

    /**
     * This is the experiment id that Experiment.findTest compares against.
     */
    long getId() {
        return id;
    }

    Long getTestId() {
        return testId;
    }

    String getName() {
        return testName;
    }

    String getTestName() {
        return testName;
    }

    String getVariantName() {
        return variantName;
    }

    Long getLastRunTime() {
        return lastRunTime;
    }

    List<Debug> getValues() {
        return values;
    }

    List<Goal> getGoals() {
        return goals;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Visitable> getChildren() {
        // Goals come first, then the values that are Visitable; other values are not walked.
        List<Visitable> children = new ArrayList<Visitable>(goals);
        for (Debug value : values) {
            if (value instanceof Visitable) {
                children.add((Visitable) value);
            }
        }
        return children;
    }

    @Override
    public List<Condition> getFilters() {
        return conditions.getAllConditions();
    }

    @Override
    public List<Condition> getOverrides() {
        // Overrides come from the OverrideSet, kept apart from the targeting conditions that
        // getFilters returns.
        return overrides.getConditions();
    }
}
