/*
 * Holds one parsed state and converts it to and from a JSON object: an attribute set, filter and
 * override condition sets, lists of experiments and event triggers, and optional device metadata.
 * fromJson reads each section under a key from the STRINGS table and falls back to empty values
 * when a section is missing. toJson writes attributes, experiments and triggers only when they are
 * non-empty, and metadata only when it is present. As a RuleHolder it exposes the filter and
 * override conditions, and as a Visitable it offers its experiments and triggers as children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateSnapshot implements RuleHolder, Visitable
{
    private final AttributeSet attributes;
    private final List<Experiment2> experiments;
    private final List<EventTrigger> triggers;
    private final DeviceMetadata metadata;
    private final ConditionSet filters;
    private final OverrideSet overrides;
    
    /**
     * Private, so fromJson is the only way to build one. The lists are stored as passed, so the
     * getters hand back the same mutable lists.
     */
    private StateSnapshot(final AttributeSet attributes, final ConditionSet filters, final OverrideSet overrides, final List<Experiment2> experiments, final List<EventTrigger> triggers, final DeviceMetadata metadata) {
        this.attributes = attributes;
        this.filters = filters;
        this.overrides = overrides;
        this.experiments = experiments;
        this.triggers = triggers;
        this.metadata = metadata;
    }
    
    public static StateSnapshot fromJson(final JSONObject jsonObject, final Config environment) throws JSONException {
        final boolean debug = Debug.enabled;
        // Attributes default to an empty set when the array is absent, so a parsed snapshot never
        // has null attributes.
        AttributeSet attributes = AttributeSet.empty();
        final JSONArray attributesJson = jsonObject.optJSONArray(StateSnapshot.STRINGS[2]);
        if (attributesJson != null) {
            attributes = AttributeSet.fromJson(attributesJson);
        }
        // The filter and override sets are given the whole object and look up their own keys,
        // rather than a sub-array picked out here.
        final ConditionSet filters = ConditionSet.fromJson(jsonObject, environment);
        final OverrideSet overrides = OverrideSet.fromJson(jsonObject, environment);
        final List<Experiment2> experiments = new ArrayList<Experiment2>();
        final JSONArray experimentsJson = jsonObject.optJSONArray(StateSnapshot.STRINGS[0]);
        if (experimentsJson != null) {
            // The loop ends when n reaches the array length. With Debug.enabled off, a 3-element
            // array is parsed at indices 0, 1 and 2 and then breaks at n == 3. With it on, the
            // while condition stops after the first element. A non-object element makes
            // getJSONObject throw JSONException out of fromJson.
            int n = 0;
            do {
                if (n == experimentsJson.length()) {
                    break;
                }
                experiments.add(Experiment2.fromJson(experimentsJson.getJSONObject(n), environment));
                n++;
            } while (!debug);
        }
        final List<EventTrigger> triggers = new ArrayList<EventTrigger>();
        final JSONArray triggersJson = jsonObject.optJSONArray(StateSnapshot.STRINGS[3]);
        if (triggersJson != null) {
            int n2 = 0;
            do {
                if (n2 == triggersJson.length()) {
                    break;
                }
                triggers.add(EventTrigger.fromJson(triggersJson.getJSONObject(n2), environment));
                n2++;
            } while (!debug);
        }
        // Metadata stays null when its object is absent, and toJson then writes no metadata key.
        DeviceMetadata metadata = null;
        final JSONObject metadataJson = jsonObject.optJSONObject(StateSnapshot.STRINGS[1]);
        if (metadataJson != null) {
            metadata = DeviceMetadata.fromJson(metadataJson);
        }
        return new StateSnapshot(attributes, filters, overrides, experiments, triggers, metadata);
    }
    
    public JSONObject toJson() throws JSONException {
        final boolean debug = Debug.enabled;
        final JSONObject jsonObject = new JSONObject();
        // An empty attribute set writes no key at all instead of an empty array.
        if (!this.attributes.getValues().isEmpty()) {
            final JSONArray array = this.attributes.toJson();
            jsonObject.put(StateSnapshot.STRINGS[5], (Object)array);
        }
        // Filters and overrides put their own keys straight into this object, with no emptiness
        // check here.
        this.filters.toJson(jsonObject);
        this.overrides.toJson(jsonObject);
        if (!this.experiments.isEmpty()) {
            final JSONArray jsonArray = new JSONArray();
            // Experiments are written in list order. When Debug.enabled is set, the loop breaks
            // after the first one, so the array holds a single entry.
            for (final Experiment2 experiment2 : this.experiments) {
                jsonArray.put((Object)experiment2.toJson());
                if (debug) {
                    break;
                }
            }
            jsonObject.put(StateSnapshot.STRINGS[4], (Object)jsonArray);
        }
        if (!this.triggers.isEmpty()) {
            final JSONArray jsonArray2 = new JSONArray();
            // Triggers follow the same rule as experiments: list order, or only the first one when
            // Debug.enabled is set.
            for (final EventTrigger eventTrigger : this.triggers) {
                jsonArray2.put((Object)eventTrigger.toJson());
                if (debug) {
                    break;
                }
            }
            jsonObject.put(StateSnapshot.STRINGS[7], (Object)jsonArray2);
        }
        if (this.metadata != null) {
            jsonObject.put(StateSnapshot.STRINGS[6], this.metadata.toJson());
        }
        return jsonObject;
    }
    
    @Override
    public List<Condition> getFilters() {
        return this.filters.getAllConditions();
    }
    
    @Override
    public List<Condition> getOverrides() {
        return this.overrides.getConditions();
    }
    
    public AttributeSet getAttributes() {
        return this.attributes;
    }
    
    public List<Experiment2> getExperiments() {
        return this.experiments;
    }
    
    public List<EventTrigger> getTriggers() {
        return this.triggers;
    }
    
    public DeviceMetadata getMetadata() {
        return this.metadata;
    }
    
    @Override
    public boolean accept(final Visitor visitor) {
        return visitor.accept(this);
    }
    
    @Override
    public List<Visitable> getChildren() {
        // Children list experiments first, then triggers. The list is built fresh on each call and
        // wrapped read-only, so later changes to the snapshot's lists do not show up in a list
        // already returned.
        final ArrayList<Visitable> list = new ArrayList<Visitable>();
        list.addAll((Collection<? extends Visitable>)this.getExperiments());
        list.addAll((Collection<? extends Visitable>)this.getTriggers());
        return Collections.unmodifiableList((List<? extends Visitable>)list);
    }
    
    private static final String[] STRINGS;
    
    // Decodes the obfuscated string constants.
    static {
        // Each entry is decoded by XORing the character at position pos with a mask picked by pos
        // mod 5, and the result is interned. The index in this array is the index the reads and
        // writes above use.
        final String[] encoded = { "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                final int mask;
                switch (pos % 5) {
                    case 0: {
                        mask = 28;
                        break;
                    }
                    case 1: {
                        mask = 88;
                        break;
                    }
                    case 2: {
                        mask = 85;
                        break;
                    }
                    case 3: {
                        mask = 53;
                        break;
                    }
                    default: {
                        mask = 2;
                        break;
                    }
                }
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
}
