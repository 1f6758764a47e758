/*
 * Immutable value of one stored metadata record, converted to JSON by toJson and back by fromJson.
 * The active-id set is copied and wrapped unmodifiable on construction, and copied again on every
 * read, so the record and its callers never share a mutable set. withActiveIds and withUser return
 * a new record that differs only in that one field.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored metadata record: the metadata, where it came from (URL hash, ETag), when it was taken,
 * the experiments the app enabled by hand and the current user.
 */
final class SyncRecord {
    private final String identity;
    private final String urlHash;
    private final String etag;
    private final long time;
    private final Experiment content;
    private final Set<Long> activeIds;
    private final Long userId;

    SyncRecord(String identity, String urlHash, String etag, long time, Experiment content, Set<Long> activeIds) {
        this(identity, urlHash, etag, time, content, activeIds, null);
    }

    private SyncRecord(String identity, String urlHash, String etag, long time, Experiment content,
                       Set<Long> activeIds, Long userId) {
        this.identity = identity;
        this.urlHash = urlHash;
        this.etag = etag;
        this.time = time;
        this.content = content;
        // A null set is stored as empty, so getActiveIds never returns null and toJson always
        // writes an array.
        this.activeIds = Collections.unmodifiableSet(new HashSet<>(activeIds != null ? activeIds : Collections.<Long>emptySet()));
        this.userId = userId;
    }

    Experiment getContent() {
        return content;
    }

    String getIdentity() {
        return identity;
    }

    String getUrlHash() {
        return urlHash;
    }

    String getEtag() {
        return etag;
    }

    long getTime() {
        return time;
    }

    Set<Long> getActiveIds() {
        return new HashSet<>(activeIds);
    }

    Long getUserId() {
        return userId;
    }

    SyncRecord withActiveIds(Set<Long> ids) {
        return new SyncRecord(identity, urlHash, etag, time, content, ids, userId);
    }

    SyncRecord withUser(Long user) {
        return new SyncRecord(identity, urlHash, etag, time, content, activeIds, user);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("identity", identity);
        // The JSON keys differ from the field names: urlHash is stored as "variant" and etag as
        // "experiment", and fromJson reads them back under the same keys, so both sides must
        // change together.
        json.put("variant", urlHash);
        json.put("experiment", etag);
        json.put("time", time);
        json.put("content", content.toJson());
        JSONArray ids = new JSONArray();
        for (Long id : activeIds) {
            ids.put(id);
        }
        json.put("activeIds", ids);
        // The user key is left out when there is no user, and fromJson's has check reads its
        // absence back as null.
        if (userId != null) {
            json.put("user", userId);
        }
        return json;
    }

    static SyncRecord fromJson(JSONObject json, Config config) throws JSONException {
        Set<Long> ids = new HashSet<>();
        JSONArray array = json.optJSONArray("activeIds");
        // A missing activeIds array yields an empty set, while an element that is not a number
        // throws JSONException.
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        // A missing time reads as 0 and missing identity, variant or experiment strings as null,
        // but a missing content object throws.
        Long user = json.has("user") ? json.getLong("user") : null;
        return new SyncRecord(json.optString("identity", null), json.optString("variant", null),
                json.optString("experiment", null), json.optLong("time"),
                Experiment.fromJson(json.getJSONObject("content"), config), ids, user);
    }
}
