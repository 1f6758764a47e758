/*
 * Reads and writes an allocation as JSON with a test id, its own id and an integer weight, and
 * picks one variant per test from a list of allocations. assign adds up the weights of each test,
 * draws a number below that total from a Random seeded by the user seed and the test id, and walks
 * that test's allocations, subtracting weights until the number drops below zero.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/** An allocation of the metadata: the share (weight) of a test's users that get one of its variants. */
final class Variant implements Visitable {
    private static final String TEST_ID = "testId";
    private static final String ID = "id";
    private static final String WEIGHT = "weight";

    private final long testId;
    private final long id;
    private final int weight;

    Variant(long testId, long id, int weight) {
        this.testId = testId;
        this.id = id;
        this.weight = weight;
    }

    static Variant fromJson(JSONObject json) throws JSONException {
        return new Variant(json.getLong(TEST_ID), json.getLong(ID), json.getInt(WEIGHT));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TEST_ID, testId);
        json.put(ID, id);
        json.put(WEIGHT, weight);
        return json;
    }

    /**
     * Picks one variant per test by weight; the same seed (the user) always gets the same variants.
     *
     * @return test id -> chosen variant id
     */
    static Map<Long, Long> assign(List<Variant> allocations, long seed) {
        Map<Long, Integer> totals = new LinkedHashMap<Long, Integer>();
        for (Variant variant : allocations) {
            Integer total = totals.get(variant.testId);
            // Negative weights count as zero, so they never widen a test's range.
            totals.put(variant.testId, (total == null ? 0 : total) + Math.max(variant.weight, 0));
        }
        Map<Long, Long> assignments = new HashMap<Long, Long>();
        for (Map.Entry<Long, Integer> entry : totals.entrySet()) {
            // A test whose weights total zero gets no entry in the result.
            if (entry.getValue() <= 0) {
                continue;
            }
            // Mixing the test id into the seed gives each test its own draw for the same user. For
            // example, weights 30 and 70 give a pick in 0..99; a pick of 45 passes the first
            // allocation (45-30=15) and lands on the second (15-70<0).
            int pick = new Random(seed * 31 + entry.getKey()).nextInt(entry.getValue());
            for (Variant variant : allocations) {
                if (variant.testId != entry.getKey() || variant.weight <= 0) {
                    continue;
                }
                pick -= variant.weight;
                if (pick < 0) {
                    assignments.put(variant.testId, variant.id);
                    break;
                }
            }
        }
        return assignments;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Visitable> getChildren() {
        return Collections.emptyList();
    }
}
