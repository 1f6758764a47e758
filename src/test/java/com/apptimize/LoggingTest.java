/*
 * Checks that the log level given in ApptimizeOptions at setup reaches ApptimizeLogger once START
 * mode is set. Of four tagged lines at verbose, info, warning and error, only the warning and the
 * error must be captured.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The log level given to the start filters the SDK's log lines. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void startSetsTheLogLevel() {
        ApptimizeOptions options = new ApptimizeOptions()
                .setLogLevel(ApptimizeOptions.LogLevel.WARNING).setUpdateMetaDataTimeout(60000L);
        // No server URL is set in these options, so there is no metadata to wait for.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key2", options);
        // No server: the start does not wait for metadata, whatever the timeout.
        long started = System.currentTimeMillis();
        Apptimize.setExecutionMode(options, ExecutionMode.START);
        // The metadata timeout is 60000 ms, yet the start must return in under a second.
        assertTrue(System.currentTimeMillis() - started < 1000);
        // Drops the lines logged during setup and start, so only the four lines below are
        // inspected.
        ShadowLog.clear();
        ApptimizeLogger.verboseTagged("T", "level-v");
        ApptimizeLogger.infoTagged("T", "level-i");
        ApptimizeLogger.warningTagged("T", "level-w");
        ApptimizeLogger.errorTagged("T", "level-e");
        List<Integer> types = new ArrayList<Integer>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("level-")) {
                types.add(item.type);
            }
        }
        // Lines come back in the order they were written; verbose and info fall below WARNING and
        // are missing.
        assertEquals(List.of(Log.WARN, Log.ERROR), types);
    }
}
