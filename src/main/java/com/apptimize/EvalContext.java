/*
 * An immutable bundle of everything targeting reads. Callers build a base context once, then
 * derive variants with withAssignments, withScope, withVersion and withMetadata; each copies every
 * other field by reference. getValues merges the sources into one flat map for conditions, and
 * getSubstitutions and getUrlParameter serve segment-list URLs. Maps passed in are stored rather
 * than copied, so changing them afterwards changes what the context sees.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What targeting conditions are evaluated against: the user's attributes, device infos, feature flags,
 * the fetched segment-list sets, the variant assignments and the metadata being processed. Immutable;
 * the with* methods return a changed copy.
 */
final class EvalContext {
    private final Lookup lookup;
    private final Map<String, Object> customAttributes;
    private final Map<String, Object> userAttributes;
    private final Map<String, Boolean> featureFlags;
    private final List<Map<String, Object>> deviceInfos;
    private final Map<String, Set<String>> segmentSets;
    private final long counter;
    private final int version;
    /**
     * Maps test id to variant id. The public constructor starts it empty, so no test has an
     * assigned variant until withAssignments is called.
     */
    private final Map<Long, Long> assignments;
    /**
     * Stays null until withMetadata is called.
     */
    private final Experiment metadata;

    EvalContext(Lookup lookup, Map<String, Object> customAttributes, Map<String, Object> userAttributes,
                Map<String, Boolean> featureFlags, List<Map<String, Object>> deviceInfos,
                Map<String, Set<String>> segmentSets, long counter, int version) {
        this(lookup, customAttributes, userAttributes, featureFlags, deviceInfos, segmentSets, counter, version,
                Collections.<Long, Long>emptyMap(), null);
    }

    private EvalContext(Lookup lookup, Map<String, Object> customAttributes, Map<String, Object> userAttributes,
                        Map<String, Boolean> featureFlags, List<Map<String, Object>> deviceInfos,
                        Map<String, Set<String>> segmentSets, long counter, int version, Map<Long, Long> assignments,
                        Experiment metadata) {
        this.lookup = lookup;
        this.customAttributes = customAttributes;
        this.userAttributes = userAttributes;
        this.featureFlags = featureFlags;
        this.deviceInfos = deviceInfos;
        this.segmentSets = segmentSets;
        this.counter = counter;
        this.version = version;
        this.assignments = assignments;
        this.metadata = metadata;
    }

    EvalContext withAssignments(Map<Long, Long> assignments) {
        // Replaces the whole assignment map; nothing is merged with the earlier one.
        return new EvalContext(lookup, customAttributes, userAttributes, featureFlags, deviceInfos, segmentSets,
                counter, version, assignments, metadata);
    }

    /** @param scope the segment-list sets fetched so far, by URL */
    EvalContext withScope(Map<String, Set<String>> scope) {
        // The new map replaces the segment sets entirely, so it must hold every fetched set, not
        // only the newest.
        return new EvalContext(lookup, customAttributes, userAttributes, featureFlags, deviceInfos, scope,
                counter, version, assignments, metadata);
    }

    EvalContext withVersion(int version) {
        return new EvalContext(lookup, customAttributes, userAttributes, featureFlags, deviceInfos, segmentSets,
                counter, version, assignments, metadata);
    }

    EvalContext withMetadata(Experiment metadata) {
        return new EvalContext(lookup, customAttributes, userAttributes, featureFlags, deviceInfos, segmentSets,
                counter, version, assignments, metadata);
    }

    Lookup getLookup() {
        return lookup;
    }

    /** @return every value a condition can name: device infos, flags, user and custom attributes, segment sets by URL */
    Map<String, Object> getValues() {
        // Builds a fresh map on each call, so callers may change it without affecting the context.
        Map<String, Object> values = new HashMap<String, Object>();
        // Each null source is skipped. Later sources overwrite earlier ones on equal keys, in this
        // order: device infos, flags, user attributes, custom attributes, then segment sets.
        // Example: a custom attribute "country" hides a user attribute with the same name.
        if (deviceInfos != null) {
            // Among device infos, a later map in the list wins on equal keys.
            for (Map<String, Object> info : deviceInfos) {
                values.putAll(info);
            }
        }
        if (featureFlags != null) {
            values.putAll(featureFlags);
        }
        if (userAttributes != null) {
            values.putAll(userAttributes);
        }
        if (customAttributes != null) {
            values.putAll(customAttributes);
        }
        if (segmentSets != null) {
            values.putAll(segmentSets);
        }
        return values;
    }

    /** @return the values that fill the placeholders of a segment-list URL template */
    Map<String, Object> getSubstitutions() {
        // Returns the same merged map as getValues, so a placeholder can name any value a
        // condition can.
        return getValues();
    }

    /** @return the number appended to segment-list URLs: the metadata version */
    int getUrlParameter() {
        // Example: after withVersion(7), segment-list URLs are given 7.
        return version;
    }

    Experiment getMetadata() {
        return metadata;
    }

    Map<Long, Long> getAssignments() {
        return assignments;
    }

    /** @return the URL that url-parameter conditions read: none is known to the library */
    String getUrl() {
        // Always null here, so a url-parameter condition has no URL to read.
        return null;
    }

    String getEncoding() {
        return StandardCharsets.UTF_8.name();
    }

    Map<String, String> getUrlParameters() {
        // An empty immutable map, so no URL parameters are ever reported.
        return Collections.emptyMap();
    }
}
