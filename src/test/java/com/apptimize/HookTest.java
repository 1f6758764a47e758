/*
 * Installs the hook engine from HookEngineStandIn.install(), starts the SDK against a local
 * MetadataServer, and fires hooked calls with engine.fire to check what their handlers do. Calls
 * to another analytics API become event-log records, a string action clears an application-scope
 * attribute, and clicks in a resumed activity record view paths. Results are read from the SDK's
 * EntryStore through pending(), which runs on the event source's executor. The helpers poll
 * because the handling is asynchronous, and tearDown uninstalls the engine so it does not reach
 * other tests.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.apptimize.stubs.MetadataServer;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calls caught by the hook engine (stand-in) reach their handlers through the start's interceptor. */
@RunWith(RobolectricTestRunner.class)
public class HookTest {

    /** Another analytics API present in the app. */
    static final class OtherAnalytics {
        /**
         * The body is empty: only the Method object is hooked and fired.
         */
        static void logEvent(String name, Map<String, Object> properties) {
        }

        static void logValue(String name, Map<String, Object> properties, Object value) {
        }
    }

    /** An app method whose string argument names an attribute to clear. */
    static final class App {
        /**
         * The body is empty; the test hooks this method and fires it with the name of the
         * attribute to clear.
         */
        static void reset(String name) {
        }
    }

    @After
    public void tearDown() {
        HookEngineStandIn.uninstall();
    }

    private static List<JSONObject> pending(EntryStore store) throws Exception {
        // Submits the read to the event source's executor and blocks on the result, so the read
        // runs on that executor and not on the test thread.
        return Apptimize.sdk.getEventSource().getExecutor().submit(store::readPending).get();
    }

    /** Runs posted UI work, then counts the pending records of clicked views' paths (root plus the view's steps). */
    private static int clicks(EntryStore store, int expected) throws Exception {
        long deadline = System.currentTimeMillis() + 4000;
        int count;
        do {
            Thread.sleep(50);
            // Idling the main looper runs UI work posted by the click handling before the log is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            count = 0;
            for (JSONObject record : pending(store)) {
                JSONArray items = record.optJSONArray("items");
                // A record whose items hold more than one entry is a clicked view's path; other
                // records, such as plain events, are not counted.
                count += items != null && items.length() > 1 ? 1 : 0;
            }
        } while (count < expected && System.currentTimeMillis() < deadline);
        return count;
    }

    /** The pending event-log record of that name (waits for it up to 4 s). */
    private static JSONObject find(EntryStore store, String name) throws Exception {
        long deadline = System.currentTimeMillis() + 4000;
        List<JSONObject> records;
        do {
            records = pending(store);
            for (JSONObject record : records) {
                if (name.equals(record.optString("name"))) {
                    return record;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < deadline);
        // On timeout the failure lists the last records read, to show what was pending instead.
        throw new AssertionError(name + " not in " + records);
    }

    @Test
    public void hookedCallsReachTheirHandlers() throws Exception {
        HookEngineStandIn engine = HookEngineStandIn.install();
        try (MetadataServer server = MetadataServer.start()) {
            server.setMetadata("key14", "{\"version\": 1}");
            Apptimize.setup(RuntimeEnvironment.getApplication(), "key14",
                    new ApptimizeOptions().setServerUrl(server.getBaseUrl()).setUpdateMetaDataTimeout(4000L));
            EntryStore store = Apptimize.sdk.getExperimentManager().eventQueue;

            // Events sent to another analytics API are recorded in the event log (an unmodifiable map too).
            NativeLibraryLoader loader = new NativeLibraryLoader();
            Method logEvent = OtherAnalytics.class.getDeclaredMethod("logEvent", String.class, Map.class);
            // hookSourceEvents returns true once the hook is registered with the installed engine;
            // the label "other" is attached to every event it records.
            assertTrue(new EventApiHooks(Apptimize.sdk, loader).hookSourceEvents(logEvent, "other"));
            // The properties map is unmodifiable, and the assertions below still expect both price
            // and the label in the record.
            engine.fire(logEvent, null, "purchase", Collections.<String, Object>singletonMap("price", 3));
            Method logValue = OtherAnalytics.class.getDeclaredMethod("logValue", String.class, Map.class, Object.class);
            assertTrue(new EventApiHooks(Apptimize.sdk, loader).hookExtraEvents(logValue, "revenue", EventType.VALUE));
            // The properties argument is null; the third argument is recorded under "revenue", the
            // key given to hookExtraEvents, with type VALUE.
            engine.fire(logValue, null, "order", null, 9.5);
            JSONObject purchase = find(store, "purchase");
            assertEquals(EventType.METHOD.getKey(), purchase.getString("type"));
            assertEquals(3, purchase.getJSONObject("properties").getInt("price"));
            // The label passed to hookSourceEvents appears among the recorded properties.
            assertEquals("other", purchase.getJSONObject("properties").getString(""));
            JSONObject order = find(store, "order");
            assertEquals(EventType.VALUE.getKey(), order.getString("type"));
            assertEquals(9.5, order.getJSONObject("properties").getDouble("revenue"), 0);

            // A string action clears the application-scope attribute it names.
            Apptimize.sdk.putScopedValue(Scope.APPLICATION, "color", "red");
            Method reset = App.class.getDeclaredMethod("reset", String.class);
            // hookStringAction hooks reset so that the string argument of each call names the
            // attribute to clear.
            new AttributeManager(Apptimize.sdk.getExperimentManager()).hookStringAction(new NativeLibraryLoader(), reset);
            engine.fire(reset, null, "color");
            assertFalse(Apptimize.sdk.getScopeValues(Scope.APPLICATION).containsKey("color"));

            // Resume (hooked) makes the activity tracked: a click on its view records the view's path.
            Activity activity = Robolectric.buildActivity(Activity.class).get();
            LinearLayout root = new LinearLayout(activity);
            Button button = new Button(activity);
            root.addView(button);
            activity.setContentView(root);
            Method onResume = Activity.class.getDeclaredMethod("onResume");
            // Resume and post-resume are fired by hand because only fired calls reach the
            // handlers; together they make the activity tracked.
            engine.fire(onResume, activity);
            engine.fire(Activity.class.getDeclaredMethod("onPostResume"), activity);
            shadowOf(Looper.getMainLooper()).idle();
            Method performClick = View.class.getDeclaredMethod("performClick");
            engine.fire(performClick, button);
            // One path record is expected: the root layout plus the button's step.
            assertEquals(1, clicks(store, 1));

            // While paused the click waits; it is recorded once the activity resumes.
            engine.fire(Activity.class.getDeclaredMethod("onPause"), activity);
            engine.fire(performClick, button);
            // The pause gives any recording time to happen; clicks with expected 0 then reads
            // once, and the count stays at 1.
            Thread.sleep(300);
            assertEquals(1, clicks(store, 0));
            engine.fire(onResume, activity);
            // Resuming releases the held click, which gives a second path record.
            assertEquals(2, clicks(store, 2));
        }
    }
}
