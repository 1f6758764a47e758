/*
 * Runs setup with a key for which the MetadataServer stub serves no metadata and a 60 s metadata
 * timeout, then times setExecutionMode(START). The wait must end after about 5 s, must leave the
 * readyLatch at 1 and the state unloaded, and must log a WARN whose message is START's own
 * message.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.apptimize.stubs.MetadataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start's wait for metadata that never comes is clamped to 5 s, and the miss is logged. */
@RunWith(RobolectricTestRunner.class)
public class StartTimeoutTest {

    @Test
    public void waitForMissingMetadataIsClampedToFiveSeconds() throws Exception {
        try (MetadataServer server = MetadataServer.start()) {
            ApptimizeOptions options = new ApptimizeOptions().setServerUrl(server.getBaseUrl()).setUpdateMetaDataTimeout(60000L);
            Apptimize.setup(RuntimeEnvironment.getApplication(), "none", options);
            long started = System.currentTimeMillis();
            Apptimize.setExecutionMode(options, ExecutionMode.START);
            long waited = System.currentTimeMillis() - started;
            // 4900 allows for clock granularity around the 5 s clamp; 8000 leaves room for a slow
            // run while staying far below the 60000 asked for.
            assertTrue("waited " + waited, waited >= 4900 && waited < 8000);
            assertEquals(1, Apptimize.readyLatch.getCount());
            assertFalse(Apptimize.sdkState.isLoaded());
            boolean warned = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                warned |= item.type == Log.WARN && item.msg.equals(ExecutionMode.START.getMessage());
            }
            assertTrue(warned);
        }
    }
}
