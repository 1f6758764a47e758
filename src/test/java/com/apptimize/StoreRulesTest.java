/*
 * Checks what survives when new instances are built over the same named DataStores. StateHolder
 * saves a SyncRecord, and a new holder reloads its content, active ids and user id; in preview
 * mode the record stays in memory until persist(). ConfigFetcher keeps participations only for
 * experiments in the applied metadata. ApptimizeSession2 reloads stored attribute sets. Reloads
 * may happen asynchronously, so the later checks poll through MetadataFixtures.await and call
 * refresh() on each try.
 */
package com.apptimize;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What outlives a restart: the metadata record, participations, fetched segment sets (new instances, same stores). */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every store and helper in a test; record() and segmentSetsAreReloaded give it a
     * fresh EventSource first.
     */
    private final Config config = new Config();

    private SyncRecord record() throws Exception {
        config.setEventSource(new EventSource());
        Experiment metadata = Experiment.fromJson(new JSONObject(MetadataFixtures.twoExperiments()), config);
        // Fixed fields plus active id 11, then withUser(9); the assertions read these back after
        // the reload.
        return new SyncRecord("id", "hash", "etag", 5L, metadata, Collections.singleton(11L)).withUser(9L);
    }

    @Test
    public void metadataRecordIsReloadedAndPreviewRecordOnlyWhenPersisted() throws Exception {
        new StateHolder(new DataStore(app, "t2records"), config, false).setRecord(record());
        SyncRecord reloaded = new StateHolder(new DataStore(app, "t2records"), config, false).getRecord();
        // Version 3 and test 21's "variation1" come from MetadataFixtures.twoExperiments().
        assertEquals(3, reloaded.getContent().getVersion());
        assertEquals("variation1", ((TestMethodSpec) reloaded.getContent().findTest(21L).getValues().get(0)).getMethodName());
        assertEquals(Collections.singleton(11L), reloaded.getActiveIds());
        assertEquals(Long.valueOf(9), reloaded.getUserId());

        // A preview holder starts empty even though a normal holder saved a record in the same
        // store.
        StateHolder preview = new StateHolder(new DataStore(app, "t2records"), config, true);
        assertNull(preview.getRecord());
        preview.setRecord(record());
        assertNull(new StateHolder(new DataStore(app, "t2records"), config, true).getRecord());
        // After refresh() the unsaved preview record is gone; only persist() makes it visible to a
        // new holder.
        preview.refresh();
        assertNull(preview.getRecord());
        preview.setRecord(record());
        preview.persist();
        assertNotNull(new StateHolder(new DataStore(app, "t2records"), config, true).getRecord());
    }

    @Test
    public void participationsAreKeptForTheMetadatasExperiments() throws Exception {
        SyncRecord record = record();
        ConfigFetcher participations = new ConfigFetcher(new DataStore(app, "t2participation"), config);
        // Asking about 11 answers true, then false, so the first call marks it. 99 has not been
        // asked before, so it answers true.
        assertTrue(participations.isDefaultVariant(11L));
        assertFalse(participations.isDefaultVariant(11L));
        assertTrue(participations.isDefaultVariant(99L));
        // 99 is not in the metadata: forgotten
        participations.apply(new SyncState(record, new HashMap<String, ExperimentValue>(),
                new HashMap<String, ExperimentValue>(), new HashMap<String, Long>(), new HashSet<Long>(),
                new HashSet<String>(), Collections.<UpdateBundle>emptyList()));
        assertFalse(participations.getParticipation(99L));
        // A new fetcher on the same store must eventually report 11 again, while 99 stays dropped.
        ConfigFetcher restarted = new ConfigFetcher(new DataStore(app, "t2participation"), config);
        assertTrue(MetadataFixtures.await(() -> {
            restarted.refresh();
            return restarted.getParticipation(11L);
        }));
        assertFalse(restarted.getParticipation(99L));
    }

    @Test
    public void segmentSetsAreReloaded() throws Exception {
        config.setEventSource(new EventSource());
        ApptimizeSession2 sets = new ApptimizeSession2(new DataStore(app, "t2sets"), config, new ListenerRegistry(),
                new UiDispatcher(), Executors.newSingleThreadExecutor());
        Set<String> vip = new HashSet<String>(Arrays.asList("u1", "u2"));
        // The attribute key is a URL string; the same key reads the set back from the restarted
        // instance.
        sets.putAttribute("http://127.0.0.1/vip", vip);
        ApptimizeSession2 restarted = new ApptimizeSession2(new DataStore(app, "t2sets"), config,
                new ListenerRegistry(), new UiDispatcher(), Executors.newSingleThreadExecutor());
        assertTrue(MetadataFixtures.await(() -> {
            restarted.refresh();
            return vip.equals(restarted.getAttributes().get("http://127.0.0.1/vip"));
        }));
    }
}
