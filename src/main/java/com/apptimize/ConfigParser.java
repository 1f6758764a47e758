/*
 * Keeps an immutable map from experiment id to the time the user first took part, and round-trips
 * it through JSON. parse reads the "participations" array that toJson writes. withParticipation
 * returns a new record with one entry added or replaced and leaves this one unchanged.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored participation record: when the user first took part in each experiment (by experiment id).
 */
final class ConfigParser {
    private final Map<Long, Long> firstParticipation;

    ConfigParser(Map<Long, Long> firstParticipation) {
        // The map is copied before it is wrapped, so later changes to the caller's map never reach
        // this record.
        this.firstParticipation = Collections.unmodifiableMap(new HashMap<>(firstParticipation));
    }

    Map<Long, Long> getParticipationTimes() {
        return firstParticipation;
    }

    ConfigParser withParticipation(long experimentId, long time) {
        Map<Long, Long> times = new HashMap<>(firstParticipation);
        // A repeated id overwrites the earlier time, so the last call wins.
        times.put(experimentId, time);
        return new ConfigParser(times);
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<Long, Long> entry : firstParticipation.entrySet()) {
            array.put(new JSONObject().put("id", entry.getKey()).put("time", entry.getValue()));
        }
        return new JSONObject().put("participations", array);
    }

    static ConfigParser parse(JSONObject json) {
        Map<Long, Long> times = new HashMap<>();
        JSONArray array = json != null ? json.optJSONArray("participations") : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            // Entries without an id are skipped, and a missing time is read as 0 by optLong. A
            // null json or an absent array yields an empty record.
            if (entry != null && entry.has("id")) {
                times.put(entry.optLong("id"), entry.optLong("time"));
            }
        }
        return new ConfigParser(times);
    }
}
