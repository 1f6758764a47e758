/*
 * Runs the whole event path against a local MetadataServer. After Apptimize.setup, an event and
 * two metrics are recorded and a sync uploads them; the server first refuses the upload and then
 * accepts it. The accepted upload's rows must then leave the persistent "events" log, and a
 * response record must span them. Progress is watched by polling the log and the server's upload
 * list, because recording, syncing and response handling all happen off the test thread.
 */
package com.apptimize;

import static com.apptimize.MetadataFixtures.rows;
import static org.junit.Assert.*;

import android.content.Context;

import com.apptimize.stubs.MetadataServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** From the facade's start: events and metrics logged, uploaded to the server, acknowledged and removed. */
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {

    @Test
    public void eventsAreLoggedUploadedAndRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DebugFlags.enabled = true; // worker-thread checks on: metrics recorded from this (app) thread must not trip them
        try (MetadataServer server = MetadataServer.start()) {
            server.setMetadata("key6", "{\"version\": 1, \"tests\": [], \"uploadUrls\": [\"/upload\"]}");
            server.setUploadStatus(500); // refused uploads keep their rows for the next one
            Apptimize.setup(context, "key6", new ApptimizeOptions().setServerUrl(server.getBaseUrl())
                    .setUpdateMetaDataTimeout(4000L));
            ApptimizeConfig sdk = Apptimize.sdk;

            sdk.recordEvent("purchase", EventType.METHOD, Collections.<String, Object>singletonMap("item", "book"));
            sdk.recordMetric("revenue", 2.5);
            sdk.setMetric("level", 3.0);
            DataStore log = new DataStore(context, "events");
            int logged = 0; // the persistent log holds them
            // Polls every 20 ms for up to 5 s until all three records are in the log; the event
            // and both metrics are stored with status EVENT.
            for (long end = System.currentTimeMillis() + 5000; logged < 3 && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                logged = count(rows(log), ApptimizeSettings.EVENT);
            }
            assertEquals(3, logged);
            syncAndAwaitUploads(sdk, server, 1);
            // A task posted to the event source runs after the work already queued there, so the
            // count below is taken once that work is done.
            CountDownLatch worked = new CountDownLatch(1);
            sdk.getEventSource().post(worked::countDown);
            assertTrue(worked.await(5, TimeUnit.SECONDS));
            assertEquals(logged, count(rows(log), ApptimizeSettings.EVENT));
            // With n = 0 the helper returns at once, counting every upload so far that holds
            // "purchase"; all of them were refused with status 500.
            int refused = syncAndAwaitUploads(sdk, server, 0).size();
            server.setUploadStatus(200);
            // Index refused picks the first upload to arrive after the refused ones, the first the
            // server accepted.
            JSONArray events = syncAndAwaitUploads(sdk, server, refused + 1).get(refused);
            List<String> names = new ArrayList<>();
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                JSONObject row = events.getJSONObject(i);
                ids.add(row.getLong("id"));
                // Only EVENT rows are named, but every record in the upload takes part in the id
                // check.
                if (row.getInt("status") == ApptimizeSettings.EVENT) {
                    names.add(row.getString("name") + "/" + row.getString("type"));
                }
                if (i > 0) {
                    // Ids within one upload are consecutive, whatever the record type.
                    assertEquals(ids.get(i - 1) + 1, (long) ids.get(i));
                }
            }
            // Both recordMetric and setMetric are stored with type "value", in the order they were
            // called.
            assertEquals(Arrays.asList("purchase/method", "revenue/value", "level/value"), names);
            // The purchase is third from the end, so the three tracked events close the upload.
            assertEquals("book", events.getJSONObject(events.length() - 3).getJSONObject("properties").get("item"));

            // the server took them: the uploaded rows leave the log, a response record spans them
            JSONObject response = null;
            for (long end = System.currentTimeMillis() + 5000; response == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                for (JSONObject row : rows(log)) {
                    // The response record is matched by its lastId to this upload's final id, so a
                    // record answering some other upload is not taken.
                    if (row.getInt("status") == ApptimizeSettings.RESPONSE && row.getLong("lastId") == ids.get(ids.size() - 1)) {
                        response = row;
                    }
                }
            }
            assertNotNull(response);
            assertEquals((long) ids.get(0), response.getLong("firstId"));
            for (JSONObject row : rows(log)) {
                // None of the ids the accepted upload carried are left in the log.
                assertFalse(ids.contains(row.getLong("id")));
            }
            log.close();
        } finally {
            // DebugFlags.enabled is static, so it is switched off again even when an assertion
            // fails.
            DebugFlags.enabled = false;
        }
    }

    /**
     * Counts the rows with the given status.
     */
    private static int count(List<JSONObject> rows, int status) throws Exception {
        int count = 0;
        for (JSONObject row : rows) {
            count += row.getInt("status") == status ? 1 : 0;
        }
        return count;
    }

    /** Syncs now (as the periodic sync does) and returns the events of the uploads holding the tracked ones (n at least). */
    private static List<JSONArray> syncAndAwaitUploads(ApptimizeConfig sdk, MetadataServer server, int n) throws Exception {
        // Asks the request sender for a sync at once instead of waiting for the periodic one.
        sdk.getExperimentManager().requestSender.requestSync();
        // The sleep is the loop's update step, so the uploads are checked before the first wait;
        // with n = 0 the helper returns on the first pass, and after 5 s without n matching
        // uploads it fails.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<JSONArray> found = new ArrayList<>();
            for (MetadataServer.Upload upload : server.getUploads()) {
                // Only uploads whose body mentions "purchase" are kept, so uploads without the
                // tracked events do not count.
                if (upload.body.contains("purchase")) {
                    found.add(new JSONObject(upload.body).getJSONArray("events"));
                }
            }
            if (found.size() >= n) {
                return found;
            }
        }
        throw new AssertionError("no upload " + n);
    }
}
