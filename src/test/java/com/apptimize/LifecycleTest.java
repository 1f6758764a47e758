/*
 * Starts the SDK through Apptimize.setup and uses reflection to reach the ActivityCallbacks it
 * registered with the Application, then that object's ActivityTracker and UiDispatcher. A
 * Robolectric activity is then driven through its lifecycle, with the main looper idled by hand.
 * The test checks that UI work waits for a resumed activity and then runs in order on the main
 * thread, and that pausing and stopping leave the app in the background.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.apptimize.stubs.MetadataServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The activity lifecycle and the UI thread, from the facade's start. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void startTracksActivitiesRunsUiWorkInOrderAndSeesBackground() throws Exception {
        try (MetadataServer meta = MetadataServer.start()) {
            Application app = RuntimeEnvironment.getApplication();
            Apptimize.setup(app, "t5key", new ApptimizeOptions().setServerUrl(meta.getBaseUrl())
                    .setUpdateMetaDataTimeout(500L));

            ActivityCallbacks callbacks = null;
            // Reads the Application's registered lifecycle callbacks and keeps the last
            // ActivityCallbacks found.
            for (Object c : ReflectionHelpers.<List<Object>>getField(app, "mActivityLifecycleCallbacks")) {
                if (c instanceof ActivityCallbacks) {
                    callbacks = (ActivityCallbacks) c;
                }
            }
            assertNotNull("the start registers the lifecycle callbacks with the Application", callbacks);
            ActivityTracker tracker = callbacks.tracker;
            UiDispatcher ui = ReflectionHelpers.getField(tracker, "dispatcher");
            // UI work handed over while no activity is resumed waits, then runs in order with the resumed one.
            List<Object> ran = new ArrayList<Object>();
            // dispatch hands the resumed activity to its argument, so ran receives the activity
            // itself.
            ui.dispatch(ran::add);
            ui.execute(() -> ran.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other"));
            shadowOf(Looper.getMainLooper()).idle();
            // Nothing runs while no activity is resumed, even after the main looper is idled.
            assertTrue(ran.isEmpty());

            // setup() takes the activity through create, start and resume.
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            Activity activity = controller.get();
            assertSame(activity, tracker.getCurrentActivity());
            assertFalse(tracker.isInBackground());
            assertEquals(2, ran.size());
            assertSame(activity, ran.get(0));
            // The queued work ran in the order it was handed over, and the execute task ran on the
            // main looper.
            assertEquals("main", ran.get(1));

            controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            // After pause and stop, no activity is current and the tracker reports background.
            assertTrue(tracker.isInBackground());
            assertEquals(null, tracker.getCurrentActivity());
        }
    }
}
