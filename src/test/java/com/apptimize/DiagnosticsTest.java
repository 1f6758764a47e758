/*
 * Holds the Connection's monitor on one thread and reports a JSON_ERROR diagnostic from another.
 * report must return within 2 s, so it cannot need that monitor. The test then polls the "events"
 * DataStore until a row's properties name the JSON_ERROR diagnostic.
 */
package com.apptimize;

import static com.apptimize.MetadataFixtures.rows;
import static org.junit.Assert.*;

import android.content.Context;

import com.apptimize.stubs.MetadataServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A diagnostic reported by a part under its own lock reaches the event log without waiting for the Connection. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    @Test
    public void reportingDoesNotWaitForTheConnectionsLock() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (MetadataServer server = MetadataFixtures.start("key19")) {
            Connection connection = Apptimize.sdk.getExperimentManager();
            CountDownLatch held = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            Thread app = new Thread(() -> { // an app thread inside the Connection, about to take a part's lock
                synchronized (connection) {
                    held.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                }
            });
            app.start();
            // The reporter starts only after held is counted down, so the monitor is already taken
            // by then.
            assertTrue(held.await(5, TimeUnit.SECONDS));
            Thread reporter = new Thread(() -> connection.getEnvironment().getDiagnostics().report(DiagnosticEvent.JSON_ERROR));
            reporter.start();
            reporter.join(2000);
            boolean returned = !reporter.isAlive();
            // The release comes before the assertion, so the holding thread is let go even when
            // report stayed blocked and the test fails.
            release.countDown();
            assertTrue(returned);

            DataStore log = new DataStore(context, "events");
            assertTrue(MetadataFixtures.await(() -> {
                for (JSONObject row : rows(log)) {
                    JSONObject properties = row.optJSONObject("properties");
                    // optJSONObject gives null for a row without properties, and such rows are
                    // skipped.
                    if (properties != null && "JSON_ERROR".equals(properties.optString("diagnostic"))) {
                        return true;
                    }
                }
                return false;
            }));
            log.close();
        }
    }
}
