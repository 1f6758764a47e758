/*
 * Keeps a bounded, synchronized list of logged records converted to maps, and hands out copies for
 * the targeting context.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Keeps the records logged in this run (the newest 1000, the log's own limit), as maps, for the targeting context. */
final class EventProcessor {
    private static final int LIMIT = 1000;
    private final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();

    @SuppressWarnings("unchecked")
    synchronized void update(JSONObject record) {
        // The oldest entry is dropped before the new one is added, which keeps at most 1000
        // entries: the 1001st record evicts the first.
        if (records.size() == LIMIT) {
            records.remove(0);
        }
        records.add((Map<String, Object>) (Map<?, ?>) JsonUtil.toMap(record));
    }

    synchronized List<Map<String, Object>> getDeviceInfos() {
        // Returns a copy, so callers can iterate without holding the lock while update keeps
        // running.
        return new ArrayList<Map<String, Object>>(records);
    }
}
