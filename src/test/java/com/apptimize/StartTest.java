/*
 * Runs the full Apptimize.setup against a MetadataServer stub that serves one test with a string
 * value. A setup with an unknown setting must throw before any sdk exists. A valid setup returns
 * only once the first metadata has loaded, so the readyLatch is down and variables read the served
 * value at once. After disable() the facade falls back: no further sync requests reach the server,
 * the device id is empty, test info is null, variables give their defaults, and runTest runs only
 * the baseline.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.apptimize.stubs.MetadataServer;

import java.util.Collections;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start reads the settings, connects everything, waits for the first metadata; disable() turns calls off. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWaitsForFirstMetadataThenDisableMakesCallsNoOps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (MetadataServer server = MetadataServer.start()) {
            // One test, id 7 and testId 70, whose variant sets greeting to "hi"; the allocation
            // gives that test weight 1.
            server.setMetadata("key1", "{\"version\": 1, \"tests\": [{\"id\": 7, \"testId\": 70, \"name\": \"t\","
                    + " \"variant\": \"v\", \"values\": [{\"type\": \"string\", \"key\": \"greeting\", \"value\": \"hi\"}]}],"
                    + " \"allocations\": [{\"testId\": 70, \"id\": 7, \"weight\": 1}]}");
            ApptimizeOptions options = new ApptimizeOptions().setServerUrl(server.getBaseUrl())
                    .setUpdateMetaDataTimeout(4000L).setLogLevel(ApptimizeOptions.LogLevel.WARNING);
            Properties unknown = new Properties();
            // Any key the validator does not know makes setup fail, even when the value itself is
            // usable.
            unknown.setProperty("serverUrl", server.getBaseUrl());
            try {
                Apptimize.setup(app, "key1", options, unknown);
                fail("an unknown setting must be refused");
            } catch (ApptimizeException2 expected) {
                assertNull(Apptimize.sdk);
            }
            Apptimize.setup(app, "key1", options, new Properties());
            // A count of 0 shows the metadata actually arrived during setup. StartTimeoutTest
            // covers the miss, where the count stays at 1.
            assertEquals(0, Apptimize.readyLatch.getCount());
            assertTrue(Apptimize.sdkState.isLoaded());
            assertTrue(server.getRequestCount("/metadata/key1") >= 1);
            assertEquals("hi", ApptimizeVar.createString("greeting", "d").value());
            String deviceId = Apptimize.getDeviceId();
            assertNotNull(deviceId);
            assertFalse(deviceId.isEmpty());

            // The start's attribute provider adds nothing of its own under PROVIDED (no copies of the app's attributes).
            Apptimize.setUserAttribute("x", 1);
            // The second lets the attribute change land before the scope maps are read.
            Thread.sleep(1000);
            assertEquals(Collections.singletonMap("x", 1), Apptimize.sdk.getScopeValues(Scope.CUSTOM));
            assertTrue(Apptimize.sdk.getScopeValues(Scope.PROVIDED).isEmpty());

            // Held so the experiment manager can still be reached after disable().
            ApptimizeConfig sdk = Apptimize.sdk;
            Apptimize.disable();
            // the connection stops too: no sync reaches the server any more
            int requests = server.getRequestCount("/metadata/key1");
            // Asks directly for a sync. A request count unchanged after 500 ms shows the stopped
            // connection sends nothing.
            sdk.getExperimentManager().requestSender.requestSync();
            Thread.sleep(500);
            assertEquals(requests, server.getRequestCount("/metadata/key1"));
            assertEquals("", Apptimize.getDeviceId());
            assertNull(Apptimize.getTestInfo());
            assertEquals("d", ApptimizeVar.createString("greeting", "d").value());
            final int[] baselines = new int[1];
            Apptimize.runTest("t", new ApptimizeTest() {
                @Override
                public void baseline() {
                    baselines[0]++;
                }
            });
            assertEquals(1, baselines[0]);
        }
    }
}
