/*
 * Parses, holds and re-serialises the root of the experiment metadata. fromJson builds each child
 * list from its JSON array, treating a missing array as empty, and reads the root conditions from
 * the same top-level object. The private constructor then wraps every collection as unmodifiable.
 * The accessors derive views such as trackers, update bundles and segment URLs, and matches walks
 * the whole tree with a Visitor through accept and getChildren.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiment metadata the server serves (the root of the metadata tree): its version, root conditions,
 * the variants of its tests, their allocations, conditional bundles, segment lists, trackers and upload URLs.
 */
final class Experiment implements Visitable, RuleHolder {
    private static final String VERSION = "version";
    private static final String TESTS = "tests";
    private static final String ALLOCATIONS = "allocations";
    private static final String CONDITIONAL_BUNDLES = "conditionalBundles";
    private static final String SEGMENTS = "segments";
    private static final String PARAMETERS = "parameters";
    private static final String TRACKERS = "trackers";
    private static final String UPLOAD_URLS = "uploadUrls";

    private final int version;
    private final ConditionSet conditions;
    private final List<Experiment2> tests;
    private final List<Variant> allocations;
    private final List<ConditionalBundle> conditionalBundles;
    private final List<Segment> segments;
    private final Map<String, Object> parameters;
    private final List<EventTrigger> triggers;
    private final List<String> uploadUrls;

    private Experiment(int version, ConditionSet conditions, List<Experiment2> tests, List<Variant> allocations,
                       List<ConditionalBundle> conditionalBundles, List<Segment> segments,
                       Map<String, Object> parameters, List<EventTrigger> triggers, List<String> uploadUrls) {
        this.version = version;
        this.conditions = conditions;
        // The wrappers block changes made through the getters, which return these lists and the
        // parameter map directly.
        this.tests = Collections.unmodifiableList(tests);
        this.allocations = Collections.unmodifiableList(allocations);
        this.conditionalBundles = Collections.unmodifiableList(conditionalBundles);
        this.segments = Collections.unmodifiableList(segments);
        this.parameters = Collections.unmodifiableMap(parameters);
        this.triggers = Collections.unmodifiableList(triggers);
        this.uploadUrls = Collections.unmodifiableList(uploadUrls);
    }

    static Experiment fromJson(JSONObject json, Config config) throws JSONException {
        List<Experiment2> tests = new ArrayList<Experiment2>();
        JSONArray array = json.optJSONArray(TESTS);
        // optJSONArray gives null for a missing or non-array key, and the null check in the loop
        // condition then leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            tests.add(Experiment2.fromJson(array.getJSONObject(i), config));
        }
        List<Variant> allocations = new ArrayList<Variant>();
        array = json.optJSONArray(ALLOCATIONS);
        for (int i = 0; array != null && i < array.length(); i++) {
            allocations.add(Variant.fromJson(array.getJSONObject(i)));
        }
        List<ConditionalBundle> bundles = new ArrayList<ConditionalBundle>();
        array = json.optJSONArray(CONDITIONAL_BUNDLES);
        for (int i = 0; array != null && i < array.length(); i++) {
            bundles.add(ConditionalBundle.fromJson(array.getJSONObject(i), config));
        }
        List<Segment> segments = new ArrayList<Segment>();
        array = json.optJSONArray(SEGMENTS);
        for (int i = 0; array != null && i < array.length(); i++) {
            segments.add(Segment.fromJson(array.getJSONObject(i)));
        }
        // Parameter values are kept as the raw values get returns, so nested objects stay
        // JSONObject or JSONArray.
        Map<String, Object> parameters = new HashMap<String, Object>();
        JSONObject parametersJson = json.optJSONObject(PARAMETERS);
        if (parametersJson != null) {
            for (Iterator<String> keys = parametersJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                parameters.put(key, parametersJson.get(key));
            }
        }
        List<EventTrigger> triggers = new ArrayList<EventTrigger>();
        array = json.optJSONArray(TRACKERS);
        for (int i = 0; array != null && i < array.length(); i++) {
            triggers.add(EventTrigger.fromJson(array.getJSONObject(i), config));
        }
        List<String> uploadUrls = new ArrayList<String>();
        array = json.optJSONArray(UPLOAD_URLS);
        for (int i = 0; array != null && i < array.length(); i++) {
            uploadUrls.add(array.getString(i));
        }
        // version is required: getInt throws JSONException when it is missing or cannot be
        // converted to an int, and by then all the lists have already been parsed. ConditionSet
        // reads its conditions from this same top-level object, not from a nested one.
        return new Experiment(json.getInt(VERSION), ConditionSet.fromJson(json, config), tests, allocations, bundles,
                segments, parameters, triggers, uploadUrls);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(VERSION, version);
        // Conditions are written into the top-level object itself, matching how fromJson reads
        // them.
        conditions.toJson(json);
        // Every list is written even when it is empty, so the output always holds each key that
        // fromJson reads; e.g. metadata without trackers comes back with "trackers": [].
        JSONArray array = new JSONArray();
        for (Experiment2 test : tests) {
            array.put(test.toJson());
        }
        json.put(TESTS, array);
        array = new JSONArray();
        for (Variant allocation : allocations) {
            array.put(allocation.toJson());
        }
        json.put(ALLOCATIONS, array);
        array = new JSONArray();
        for (ConditionalBundle bundle : conditionalBundles) {
            array.put(bundle.toJson());
        }
        json.put(CONDITIONAL_BUNDLES, array);
        array = new JSONArray();
        for (Segment segment : segments) {
            array.put(segment.toJson());
        }
        json.put(SEGMENTS, array);
        // new JSONObject(parameters) turns the map back into an object with the same keys.
        json.put(PARAMETERS, new JSONObject(parameters));
        array = new JSONArray();
        for (EventTrigger trigger : triggers) {
            array.put(trigger.toJson());
        }
        json.put(TRACKERS, array);
        // The URLs are written as a plain string array in their stored order.
        json.put(UPLOAD_URLS, new JSONArray(uploadUrls));
        return json;
    }

    int getVersion() {
        return version;
    }

    List<Condition> getConditions() {
        return conditions.getAllConditions();
    }

    List<Experiment2> getTests() {
        return tests;
    }

    /** @return the variant with that experiment id, null if there is none */
    Experiment2 findTest(Long id) {
        for (Experiment2 test : tests) {
            // The null check comes first because comparing a long with a null Long would unbox it
            // and throw; a null id therefore always gives null.
            if (id != null && test.getId() == id) {
                return test;
            }
        }
        return null;
    }

    List<Variant> getAllocations() {
        return allocations;
    }

    List<ConditionalBundle> getConditionalBundles() {
        return conditionalBundles;
    }

    /** @return every bundle of visual changes in the metadata: those of the variants and the conditional ones */
    List<UpdateBundle> getUpdates() {
        // Only values that are BundleValue contribute, taken test by test, followed by the bundle
        // of every conditional bundle; duplicates are not removed.
        List<UpdateBundle> updates = new ArrayList<UpdateBundle>();
        for (Experiment2 test : tests) {
            for (Debug value : test.getValues()) {
                if (value instanceof BundleValue) {
                    updates.add(((BundleValue) value).getBundle());
                }
            }
        }
        for (ConditionalBundle bundle : conditionalBundles) {
            updates.add(bundle.getBundle());
        }
        return updates;
    }

    /** @return the URLs the metadata names for uploading results */
    List<String> getUploadUrls() {
        return uploadUrls;
    }

    /** @return a tracker for each event the metadata asks to be tracked */
    List<Timestamped> getTrackers() {
        // Every call makes a fresh EventTracker per trigger, so the returned trackers start with
        // no occurrences and share nothing with earlier calls.
        List<Timestamped> trackers = new ArrayList<Timestamped>();
        for (EventTrigger trigger : triggers) {
            trackers.add(new EventTracker(trigger.getName()));
        }
        return trackers;
    }

    /** @return segment name -> URL template of its segment list */
    Map<String, Object> getUrlFields() {
        // When two segments share a name, only the later one's URL is kept.
        Map<String, Object> fields = new HashMap<String, Object>();
        for (Segment segment : segments) {
            fields.put(segment.getName(), segment.getUrl());
        }
        return fields;
    }

    Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Hands every node of the metadata tree to the filter.
     *
     * @return whether the filter accepted any node
     */
    boolean matches(Visitor filter) {
        return matchesAny(this, filter);
    }

    private static boolean matchesAny(Visitable node, Visitor filter) {
        // Each node is offered to the filter before its children, depth first.
        boolean matched = node.accept(filter);
        for (Visitable child : node.getChildren()) {
            // The non-short-circuit |= keeps the walk going after a match, so the filter sees
            // every node even when an earlier one already matched.
            matched |= matchesAny(child, filter);
        }
        return matched;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Visitable> getChildren() {
        // The walk visits segments, allocations, tests and triggers in this order, and each test
        // is followed by its own goals and values.
        List<Visitable> children = new ArrayList<Visitable>(segments);
        children.addAll(allocations);
        children.addAll(tests);
        children.addAll(triggers);
        return children;
    }

    @Override
    public List<Condition> getFilters() {
        // The root conditions act as filters for the whole metadata. The root has no overrides, so
        // getOverrides is always empty.
        return conditions.getAllConditions();
    }

    @Override
    public List<Condition> getOverrides() {
        return Collections.emptyList();
    }
}
