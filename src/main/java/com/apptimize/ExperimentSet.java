/*
 * Turns a settings map into a fixed list of named entries, each holding typed data read by
 * readData. Only map-valued settings become entries; each is dispatched on its "type" string to a
 * typed property, with defaults for a missing id or sample rate. List values are converted group
 * by group through JsonUtil into UpdateBundle lists.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The entries of a stored app configuration. Read from its settings map: name -> {"id": long,
 * "sampleRate": number, "type": "string" | "variant" | "int" | "double" | "list", "value": ...}; a list
 * value is a list of groups, each a list of bundle objects.
 */
final class ExperimentSet {
    private static final String ID = "id";
    private static final String SAMPLE_RATE = "sampleRate";

    private final List<ExperimentEntry> experiments;

    ExperimentSet(List<ExperimentEntry> experiments) {
        // An unmodifiable view: callers cannot change the list, but it still reflects the list
        // that was passed in.
        this.experiments = Collections.unmodifiableList(experiments);
    }

    static ExperimentSet fromMap(Map<Object, Object> settings) throws JSONException {
        List<ExperimentEntry> entries = new ArrayList<ExperimentEntry>();
        for (Map.Entry<Object, Object> setting : settings.entrySet()) {
            // Settings whose value is not a map are skipped and produce no entry.
            if (setting.getValue() instanceof Map) {
                Map<?, ?> entry = (Map<?, ?>) setting.getValue();
                // The setting key is turned into text with String.valueOf, so a null key becomes
                // the text "null".
                entries.add(new ExperimentEntry(String.valueOf(setting.getKey()), readData(entry)));
            }
        }
        return new ExperimentSet(entries);
    }

    private static EventData readData(Map<?, ?> entry) throws JSONException {
        // A missing or non-numeric id becomes 0; a numeric one is truncated to long.
        long id = entry.get(ID) instanceof Number ? ((Number) entry.get(ID)).longValue() : 0L;
        // A missing or non-numeric sample rate defaults to 1.0.
        double rate = entry.get(SAMPLE_RATE) instanceof Number ? ((Number) entry.get(SAMPLE_RATE)).doubleValue() : 1.0;
        Object type = entry.get(ExperimentValue.TYPE);
        Object value = entry.get(ExperimentValue.VALUE);
        // An unknown type, or a "list" type whose value is not a List, falls through and returns
        // null, and that null is still stored as the entry's data.
        if (StringExperimentValue.TYPE_NAME.equals(type)) {
            return new StringProperty(id, rate, value == null ? null : String.valueOf(value));
        } else if (VariantProperty.TYPE_NAME.equals(type)) {
            return new VariantProperty(id, rate, value == null ? null : String.valueOf(value));
        } else if (IntegerProperty.TYPE_NAME.equals(type)) {
            // A non-numeric value becomes null; a numeric one is truncated, so 2.9 becomes 2.
            return new IntegerProperty(id, rate, value instanceof Number ? ((Number) value).intValue() : null);
        } else if (DoubleProperty.TYPE_NAME.equals(type)) {
            return new DoubleProperty(id, rate, value instanceof Number ? ((Number) value).doubleValue() : null);
        } else if (ListProperty.TYPE_NAME.equals(type) && value instanceof List) {
            List<ListEntry> groups = new ArrayList<ListEntry>();
            for (Object group : (List<?>) value) {
                // Each group must itself be a List, otherwise the cast throws ClassCastException.
                groups.add(new ListEntry(UpdateBundle.fromJsonArray(JsonUtil.toJsonArray((List<?>) group))));
            }
            return new ListProperty(id, rate, groups);
        }
        return null;
    }

    List<ExperimentEntry> getExperiments() {
        return experiments;
    }
}
