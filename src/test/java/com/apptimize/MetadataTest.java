/*
 * Runs the whole metadata path against the server that MetadataFixtures.start sets up. After the
 * first sync, the test infos reflect the allocation (blue, variant id 12), a user attribute feeds
 * condition evaluation, and a second sync with version 4 replaces the values and calls the app's
 * processed listener. The test polls with await because every step is asynchronous.
 */
package com.apptimize;

import com.apptimize.stubs.MetadataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Metadata taken from the server, stored, variants chosen, listeners told, test infos answered. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTest {
    @Test
    public void metadataFromServerIsStoredAndAnswersTestInfos() throws Exception {
        try (MetadataServer server = MetadataFixtures.start("app5")) {
            // twoExperiments() holds two tests, so two infos mean the first sync has been
            // processed.
            assertTrue(MetadataFixtures.await(() -> Apptimize.getTestInfo().size() == 2));
            Map<String, ApptimizeTestInfo> infos = Apptimize.getTestInfo();
            ApptimizeTestInfo color = infos.get("colorTest");
            assertEquals("blue", color.getEnrolledVariantName());
            // 12 is the id of the blue variant, 1 is its testId, and 2000 is its lastRun, read as
            // milliseconds.
            assertEquals(12L, color.getEnrolledVariantId());
            assertEquals(Long.valueOf(1L), color.getTestId());
            assertEquals(2000L, color.getLastRunTime().getTime());
            assertFalse(color.userHasParticipated());
            assertEquals("variation1", infos.get("codeTest").getEnrolledVariantName());
            Connection connection = Apptimize.sdk.getExperimentManager();
            assertEquals(3, connection.getCurrentState().getContent().getVersion());
            // A latch count of zero shows that the start stopped waiting once the metadata
            // arrived.
            assertEquals(0, Apptimize.readyLatch.getCount());
            // an attribute the app sets is what targeting conditions are evaluated against
            Apptimize.setUserAttribute("plan", "gold");
            // The attribute is "gold" but the condition compares with "GOLD", so the assertion
            // below holds only if EQUALS matches the two strings. The context is rebuilt on every
            // poll, so it picks up the attribute once it is applied.
            Condition gold = MetadataFixtures.condition(Operator.EQUALS, new StringProvider("plan"), "GOLD");
            assertTrue(MetadataFixtures.await(() -> Boolean.TRUE.equals(gold.evaluate(connection.buildContext()))));
            assertEquals(2, Apptimize.getTestInfo().size());
            // newer metadata served at the next sync replaces the stored one; the app's listener is told
            AtomicInteger processed = new AtomicInteger();
            Apptimize.addOnExperimentsProcessedListener(processed::incrementAndGet);
            // Three edits to the document: the version goes up to 4, blue's color becomes teal,
            // and the testId of codeTest is removed. The text "testId": 2 followed by a comma and
            // a space occurs only in codeTest's entry.
            server.setMetadata("app5", MetadataFixtures.twoExperiments().replace("\"version\": 3", "\"version\": 4")
                    .replace("\"value\": \"blue\"", "\"value\": \"teal\"").replace("\"testId\": 2, ", ""));
            // Asks for a sync now instead of waiting for the next scheduled one.
            connection.requestSender.requestSync();
            // A newly created variable that reads "teal" shows that the version 4 values are in
            // force.
            assertTrue(MetadataFixtures.await(() -> "teal".equals(ApptimizeVar.createString("color", "grey").value())));
            assertEquals(4, connection.getCurrentState().getContent().getVersion());
            assertTrue(MetadataFixtures.await(() -> processed.get() > 0));
            // a variant the metadata gives no test id is answered without one
            assertEquals(null, Apptimize.getTestInfo().get("codeTest").getTestId());
        }
    }
}
