/*
 * Holds one experiment, a Values table of per-event counts and sums, and a removed flag. toJson
 * and fromJson round-trip all three, and fromJson rebuilds the experiment against a Config. Values
 * is updated by recordValue, which adds to both count and sum, and by recordDelta, which adds to
 * the sum only. Each Values method takes its own lock.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's stats for one enrolled experiment: the experiment and the values of the events recorded
 * while enrolled in it.
 */
final class AssetData {
    final Experiment2 asset;
    final Values values;
    /**
     * This flag is only ever set to true, and it is read only by toJson, so it survives a save and
     * load.
     */
    private boolean removed;

    AssetData(Experiment2 asset) {
        this(asset, new Values(), false);
    }

    private AssetData(Experiment2 asset, Values values, boolean removed) {
        this.asset = asset;
        this.values = values;
        this.removed = removed;
    }

    /** Marks that the user has taken part in the experiment since the stats were taken. */
    synchronized void markRemoved() {
        removed = true;
    }

    /**
     * Synchronized on this object, so removed is read consistently with markRemoved. The values
     * table takes its own lock inside Values.toJson.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("asset", asset.toJson());
        json.put("values", values.toJson());
        json.put("removed", removed);
        return json;
    }

    static AssetData fromJson(JSONObject json, Config config) throws JSONException {
        return new AssetData(Experiment2.fromJson(json.getJSONObject("asset"), config),
                Values.fromJson(json.optJSONObject("values")), json.optBoolean("removed"));
    }

    /** Count and sum of the values recorded per event name. */
    static final class Values {
        /**
         * Each array is {count, sum}: index 0 counts the recordValue calls, and index 1 totals the
         * values from both record methods.
         */
        private final Map<String, double[]> sums = new HashMap<>();

        synchronized void recordValue(String name, double value) {
            double[] entry = entry(name);
            entry[0] += 1;
            entry[1] += value;
        }

        /**
         * Adds to the sum but leaves the count alone. For example, recordValue("a", 2) followed by
         * recordDelta("a", 3) gives count 1 and sum 5.
         */
        synchronized void recordDelta(String name, double value) {
            entry(name)[1] += value;
        }

        synchronized double getCount(String name) {
            return sums.containsKey(name) ? sums.get(name)[0] : 0;
        }

        synchronized double getSum(String name) {
            return sums.containsKey(name) ? sums.get(name)[1] : 0;
        }

        /**
         * Creates a zeroed pair on first use. It relies on the caller holding the lock, since only
         * synchronized methods call it.
         */
        private double[] entry(String name) {
            double[] entry = sums.get(name);
            if (entry == null) {
                entry = new double[2];
                sums.put(name, entry);
            }
            return entry;
        }

        synchronized JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, double[]> e : sums.entrySet()) {
                json.put(e.getKey(), new JSONObject().put("count", e.getValue()[0]).put("sum", e.getValue()[1]));
            }
            return json;
        }

        /**
         * A missing or empty object gives an empty table. A missing count or sum reads as 0, but
         * an entry that isn't an object throws.
         */
        static Values fromJson(JSONObject json) throws JSONException {
            Values values = new Values();
            if (json != null) {
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String name = it.next();
                    JSONObject entry = json.getJSONObject(name);
                    values.sums.put(name, new double[]{entry.optDouble("count", 0), entry.optDouble("sum", 0)});
                }
            }
            return values;
        }
    }
}
