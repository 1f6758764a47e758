/*
 * Starts the SDK with MetadataFixtures' "app3" metadata and reads dynamic variables. createString
 * returns the existing instance for a name already created, whatever default the second call
 * passes. Reading color yields the variant's "blue", marks colorTest as participated, and writes
 * that participation to the events store. A variable the variant does not set, a type that does
 * not match the stored value, and an unknown name all yield the given default.
 */
package com.apptimize;

import com.apptimize.stubs.MetadataServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Dynamic variables take the value the running experiments choose, else their default. */
@RunWith(RobolectricTestRunner.class)
public class VariableTest {
    @Test
    public void variablesReadTheChosenVariantsValues() throws Exception {
        ApptimizeLogger.traceEnabled = true; // trace logging changes no value
        try (MetadataServer server = MetadataFixtures.start("app3")) {
            ApptimizeVar<String> color = ApptimizeVar.createString("color", "grey");
            // The second default, "green", is ignored because the first variable with that name is
            // returned.
            assertSame(color, ApptimizeVar.createString("color", "green"));
            assertFalse(Apptimize.getTestInfo().get("colorTest").userHasParticipated());
            assertEquals("blue", color.value());
            // reading the variable counts as taking part in its experiment
            assertTrue(Apptimize.getTestInfo().get("colorTest").userHasParticipated());
            // the participation is logged with the variant's id
            DataStore log = new DataStore(RuntimeEnvironment.getApplication(), "events");
            assertTrue(MetadataFixtures.await(() -> {
                for (JSONObject row : MetadataFixtures.rows(log)) {
                    // Matches on the participation status and a delay of 12; await retries until
                    // the asynchronous write appears.
                    if (row.getInt("status") == ApptimizeSettings.PARTICIPATION && row.getLong("delay") == 12L) {
                        return true;
                    }
                }
                return false;
            }));
            // the variant keeps the default of "size"; a type that does not match and an unknown name give the default
            assertEquals(Integer.valueOf(1), ApptimizeVar.createInteger("size", 1).value());
            assertEquals(Double.valueOf(1.5), ApptimizeVar.createDouble("color", 1.5).value());
            assertEquals("none", ApptimizeVar.createString("missing", "none").value());
        }
    }
}
