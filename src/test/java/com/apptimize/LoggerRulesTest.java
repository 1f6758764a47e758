/*
 * Checks ApptimizeLogger's filtering by reading back what Robolectric's ShadowLog captured. Each
 * test writes lines whose messages start with "rule-", collects them with mine(), and asserts
 * which lines got through, in what order and at what priority. DebugFlags.enabled and the
 * installed HookEngineStandIn are static switches that change the logger for the whole JVM, so
 * tearDown resets both after every test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** ApptimizeLogger's rules: level filter, debug-build switch, untagged lines, throwables trimmed under the hook engine. */
@RunWith(RobolectricTestRunner.class)
public class LoggerRulesTest {

    @After
    public void tearDown() {
        // Both switches are static, so without this reset a later test in the same JVM would still
        // log in debug mode or still get trimmed throwables.
        DebugFlags.enabled = false;
        HookEngineStandIn.uninstall();
    }

    /**
     * Returns only this test's lines, in the order they were written, and then clears the shadow
     * log so that the next call sees only lines written after this one.
     */
    private static List<ShadowLog.LogItem> mine() {
        List<ShadowLog.LogItem> items = new ArrayList<ShadowLog.LogItem>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("rule-")) {
                items.add(item);
            }
        }
        ShadowLog.clear();
        return items;
    }

    @Test
    public void levelAndDebugSwitch() {
        ApptimizeLogger.setLogLevel(ApptimizeOptions.LogLevel.ERROR);
        // The level is ERROR, so this warning is dropped. The untagged error on the next line is
        // dropped as well, which leaves exactly one captured item: rule-e, of type Log.ERROR.
        ApptimizeLogger.warningTagged("T", "rule-w");
        ApptimizeLogger.error("T", "rule-untagged");
        ApptimizeLogger.errorTagged("T", "rule-e");
        List<ShadowLog.LogItem> items = mine();
        assertEquals(1, items.size());
        assertEquals("rule-e", items.get(0).msg);
        assertEquals(Log.ERROR, items.get(0).type);

        // A debug build logs every line under its own tag, whatever the level.
        DebugFlags.enabled = true;
        // Debug and verbose are both below ERROR, yet both lines appear once the debug switch is
        // on. Item 0 keeps the tag "T" that the caller passed.
        ApptimizeLogger.debug("T", "rule-d");
        ApptimizeLogger.verboseTagged("T", "rule-v");
        items = mine();
        assertEquals(2, items.size());
        assertEquals("T", items.get(0).tag);
        assertEquals(Log.VERBOSE, items.get(1).type);
    }

    @Test
    public void throwablesAreTrimmedWhenTheHookEngineIsLoaded() {
        Throwable error = new IllegalStateException("outer", new RuntimeException("inner"));
        // Logged before the hook engine is installed, so this line carries the throwable's full
        // stack, with more than one frame.
        ApptimizeLogger.errorTaggedThrowable("T", "rule-full", error);
        HookEngineStandIn.install();
        // The same throwable is logged again after install. The copy that gets logged keeps the
        // message and the cause chain down to "inner", but only one frame per throwable, and
        // nothing past "inner".
        ApptimizeLogger.errorTaggedThrowable("T", "rule-trimmed", error);
        List<ShadowLog.LogItem> items = mine();
        assertEquals(2, items.size());
        assertTrue(items.get(0).throwable.getStackTrace().length > 1);
        Throwable trimmed = items.get(1).throwable;
        assertEquals("outer", trimmed.getMessage());
        assertEquals(1, trimmed.getStackTrace().length);
        // The frame that is kept is the original's first frame, which is the place where the
        // exception was created.
        assertEquals(error.getStackTrace()[0], trimmed.getStackTrace()[0]);
        assertEquals("inner", trimmed.getCause().getMessage());
        assertEquals(1, trimmed.getCause().getStackTrace().length);
        assertNull(trimmed.getCause().getCause());
    }
}
