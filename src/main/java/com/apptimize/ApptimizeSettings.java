/*
 * Takes a snapshot of a RecordBuilder when constructed. The builder's id, sequence, start and end
 * times, clock offset, status and attributes are copied into fields, and the builder then writes
 * the fields of its own kind into an insertion-ordered map. getIds() flattens all of these into
 * one JSON row, and the static parse helpers read the id, logical time and attributes back from
 * such a row, so they must use the same keys getIds() writes.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A built record of the event log: its id, times, the attributes current when it was made, its kind
 * (status) and the fields of that kind; getIds() gives the row stored for it.
 */
abstract class ApptimizeSettings {
    static boolean debug;
    static boolean enabled;
    static boolean traceOn;

    // Status codes, one per kind of record
    static final int SNAPSHOT = 0;
    static final int EVENT = 1;
    static final int CUSTOM_EVENT = 2;
    static final int PARTICIPATION = 3;
    static final int FLUSH = 4;
    static final int ACK = 5;
    static final int ATTRIBUTES = 6;
    static final int CLOCK_CHANGE = 7;
    static final int RESPONSE = 8;
    static final int BATCH = 9;
    static final int OVERFLOW = 12;

    private static final String VERSION = "1";

    private static final String KEY_ID = "id";
    private static final String KEY_TIME = "time";
    private static final String KEY_WALL_TIME = "wallTime";
    private static final String KEY_BOOT_TIME = "bootTime";
    private static final String KEY_OFFSET = "offset";
    private static final String KEY_STATUS = "status";
    private static final String KEY_VERSION = "version";
    private static final String KEY_ATTRIBUTES = "attributes";

    /** The record's id (its place in the log). */
    final long serverTime;
    /**
     * Comes from the builder's sequence and is written under "time", which is the logical time
     * parseTimestamp reads back.
     */
    private final long timestamp;
    /**
     * Comes from the builder's start time, while bootTime comes from its end time.
     */
    private final long wallTime;
    private final long bootTime;
    private final long offset;
    private final int status;
    private final Map<String, Object> attributes;
    /**
     * A LinkedHashMap keeps the kind's fields in the order the builder put them. They are written
     * after the common keys, so a field with the same name as one of them replaces that value in
     * the row.
     */
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    ApptimizeSettings(RecordBuilder<?, ?> builder) {
        serverTime = builder.getEventId();
        timestamp = builder.getSequence();
        wallTime = builder.getStartTime();
        bootTime = builder.getEndTime();
        offset = builder.getClockOffset();
        status = builder.getStatus();
        Map<String, Object> attrs = builder.getAttributes();
        // The attributes are copied into a new HashMap and wrapped as unmodifiable, so later
        // changes to the builder's map don't reach the record. A null map becomes the empty map.
        attributes = attrs == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, Object>(attrs));
        // This runs last, after the common values are read. Here the builder fills the
        // kind-specific fields, for example BatchBuilder adds "items".
        builder.putFields(fields);
    }

    int getStatus() {
        return status;
    }

    /** @return the attributes the record carries */
    Map<String, Object> getMetadata() {
        return attributes;
    }

    String getVersion() {
        return VERSION;
    }

    /** @return the row stored and uploaded for this record */
    JSONObject getIds() throws JSONException {
        JSONObject row = new JSONObject();
        row.put(KEY_ID, serverTime);
        row.put(KEY_TIME, timestamp);
        row.put(KEY_WALL_TIME, wallTime);
        row.put(KEY_BOOT_TIME, bootTime);
        row.put(KEY_OFFSET, offset);
        row.put(KEY_STATUS, status);
        row.put(KEY_VERSION, VERSION);
        // The attributes nest as one JSON object under "attributes" instead of being spread across
        // the top level of the row.
        row.put(KEY_ATTRIBUTES, JsonUtil.toJsonObject(attributes));
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            row.put(field.getKey(), JsonUtil.toJsonValue(field.getValue()));
        }
        return row;
    }

    /** @return the id of a stored row */
    static long parseSequence(JSONObject row) throws JSONException {
        // getLong throws JSONException when the row has no usable "id".
        return row.getLong(KEY_ID);
    }

    /** @return the logical time of a stored row */
    static long parseTimestamp(JSONObject row) throws JSONException {
        return row.getLong(KEY_TIME);
    }

    /** @return the attributes of a stored row */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parseMetadata(JSONObject row) throws JSONException {
        // optJSONObject gives null when the key is missing or isn't an object, so such a row
        // yields the empty map instead of throwing.
        JSONObject attrs = row.optJSONObject(KEY_ATTRIBUTES);
        if (attrs == null) {
            return Collections.emptyMap();
        }
        // The unchecked cast goes through Map<?, ?>, and the entries themselves are not checked
        // here.
        return (Map<String, Object>) (Map<?, ?>) JsonUtil.toMap(attrs);
    }
}
