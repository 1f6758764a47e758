/*
 * A preview document handed to trackEventObject overrides the served metadata. While it is active,
 * the color variable reads green and only the preview test is reported. A sync during the preview
 * fetches newer server metadata but does not apply it; flush() ends the preview and applies that
 * stored version.
 */
package com.apptimize;

import com.apptimize.stubs.MetadataServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Preview metadata (from the dashboard) replaces the server's until the preview ends. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Test
    public void previewMetadataIsUsedUntilFlushed() throws Exception {
        try (MetadataServer server = MetadataFixtures.start("appPreview")) {
            Connection connection = Apptimize.sdk.getExperimentManager();
            ApptimizeVar<String> color = ApptimizeVar.createString("color", "grey");
            // Blue is the allocated variant in twoExperiments(), which is the value before any
            // preview starts.
            assertEquals("blue", color.value());

            // org.json accepts the single-quoted strings here, so this document needs no quote
            // replacement. It is passed with a null Config.
            connection.trackEventObject(Experiment.fromJson(new JSONObject("{'version': 1, 'tests': [{'id': 51, 'testId': 5,"
                    + " 'name': 'previewTest', 'variant': 'p', 'values': [{'type': 'string', 'key': 'color', 'value': 'green'}]}]}"),
                    null));
            assertTrue(MetadataFixtures.await(() -> "green".equals(color.value())));
            assertEquals("p", Apptimize.getTestInfo().get("previewTest").getEnrolledVariantName());
            assertEquals(1, Apptimize.getTestInfo().size());

            // metadata the server sends meanwhile is kept for the end of the preview
            server.setMetadata("appPreview", MetadataFixtures.twoExperiments().replace("\"version\": 3", "\"version\": 4")
                    .replace("\"value\": \"blue\"", "\"value\": \"teal\""));
            int requests = server.getRequestCount("/metadata/appPreview");
            connection.requestSender.requestSync();
            // Waits until the server has seen a new metadata request. The sleep then gives the
            // response time to be processed before the test checks that the preview value still
            // holds.
            assertTrue(MetadataFixtures.await(() -> server.getRequestCount("/metadata/appPreview") > requests));
            Thread.sleep(200);
            assertEquals("green", color.value());

            connection.flush();
            assertTrue(MetadataFixtures.await(() -> "teal".equals(color.value())));
            // Once the preview ends, both of the server's tests are reported again.
            assertEquals(2, Apptimize.getTestInfo().size());
        }
    }
}
