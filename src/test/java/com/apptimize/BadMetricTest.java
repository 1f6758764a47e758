/*
 * Starts the SDK with two experiments and an upload URL and waits for enrollment. It then tracks a
 * metric with a null name and one with NaN before a valid event, and requires that valid event to
 * reach an upload. The last two calls pass a NaN past the facade and track again, and must return
 * without throwing.
 */
package com.apptimize;

import static org.junit.Assert.assertTrue;

import com.apptimize.stubs.MetadataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A metric that cannot be stored, or a fault met while reporting one, does not stop tracking and uploads. */
@RunWith(RobolectricTestRunner.class)
public class BadMetricTest {

    @Test
    public void badMetricsAreRefusedAndLaterEventsStillUploaded() throws Exception {
        try (MetadataServer server = MetadataServer.start()) {
            server.setMetadata("key6", MetadataFixtures.twoExperiments()
                    .replace("\"version\": 3,", "\"version\": 3, \"uploadUrls\": [\"/upload\"],"));
            Apptimize.setup(RuntimeEnvironment.getApplication(), "key6",
                    new ApptimizeOptions().setServerUrl(server.getBaseUrl()).setUpdateMetaDataTimeout(5000L));
            assertTrue(MetadataFixtures.await(() -> Apptimize.getTestInfo().size() == 2)); // enrolled

            Apptimize.track(null, 3.0);
            Apptimize.track("x", Double.NaN);
            Apptimize.track("later");
            Apptimize.sdk.getExperimentManager().requestSender.requestSync();
            assertTrue(MetadataFixtures.await(() -> server.getUploads().stream()
                    .anyMatch(upload -> upload.body.contains("later"))));

            // past the facade the stats cannot be serialized: the fault is reported once, not again and again
            Apptimize.sdk.setMetric("y", Double.NaN);
            Apptimize.track("last");
        }
    }
}
