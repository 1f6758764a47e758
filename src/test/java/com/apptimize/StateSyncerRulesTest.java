/*
 * Feeds a StateSyncer one enrolled experiment, records values and deltas, and checks the counts,
 * sums and version on the live state. It then builds a second syncer on the same DataStore and
 * expects the same numbers back. update() is handled on a worker, so the test polls until the
 * asset map fills. Saves are debounced, so it polls the store's userStats entry until the saved
 * JSON mentions the delta.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** User stats: values and deltas recorded per enrolled experiment, versioned, saved and loaded by a new syncer. */
@RunWith(RobolectricTestRunner.class)
public class StateSyncerRulesTest {

    @Test
    public void valuesAndDeltasAreCountedVersionedAndKept() throws Exception {
        Config config = new Config();
        config.setEventSource(new EventSource());
        DataStore store = new DataStore(RuntimeEnvironment.getApplication(), "state");
        StateSyncer stats = new StateSyncer(store, config);
        Experiment2 test = Experiment2.fromJson(new JSONObject("{\"id\": 7, \"testId\": 70, \"name\": \"t\"}"), config);
        stats.update(Collections.singletonMap(7L, new AssetData(test)), new ArrayList<AssetData>()); // posted to the worker
        for (long end = System.currentTimeMillis() + 5000; stats.getState().getAssetParameters().isEmpty()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // Taken after the enrollment, so the three recordings below must add exactly three version
        // steps.
        long version = stats.getState().getVersion();

        stats.recordValue("clicks", 2.0);
        stats.recordValue("clicks", 3.0);
        stats.recordDelta("time", 5.0);
        // Worked numbers: the values 2.0 and 3.0 give clicks a count of 2 and a sum of 5. The
        // delta 5.0 adds to the sum but not the count, so time has count 0 and sum 5.
        AssetData.Values values = stats.getState().getAssetParameters().get(7L).values;
        assertEquals(2.0, values.getCount("clicks"), 0);
        assertEquals(5.0, values.getSum("clicks"), 0);
        assertEquals(0.0, values.getCount("time"), 0);
        assertEquals(5.0, values.getSum("time"), 0);
        assertEquals(version + 3, stats.getState().getVersion());

        // each change is saved (debounced, 2 s): a new syncer on the same store loads it
        String saved = null;
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            StorageCursor cursor = store.openCursor();
            try {
                saved = cursor.getValue("userStats");
            } finally {
                // Each poll opens a fresh cursor and clears it in finally, whether or not the
                // value was found.
                cursor.clear();
            }
            if (saved != null && saved.contains("time")) {
                break;
            }
        }
        StateSyncer reloaded = new StateSyncer(store, config);
        Map<Long, AssetData> entries = reloaded.getState().getAssetParameters();
        assertEquals(5.0, entries.get(7L).values.getSum("clicks"), 0);
        assertEquals(5.0, entries.get(7L).values.getSum("time"), 0);
        assertEquals(version + 3, reloaded.getState().getVersion());
        store.close();
    }
}
