/*
 * Tests the UiDispatcher and the activity tracking. Dispatched callbacks wait for a resumed
 * activity and then run in order on it. A dispatch from inside a callback runs at once, and post()
 * runs its work on the main looper. The tracker reports background once the last activity goes,
 * except when a successor is created while an activity stops for a configuration change.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Rules of the UI dispatcher and of the activity tracking. */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
    /**
     * A log of callback runs, shared by record() and the posted tasks.
     */
    private final List<String> ran = new ArrayList<String>();

    private ActivityCallback record(String name, Activity expected) {
        // Appends the name, adding "!" when the callback got a different activity than expected,
        // so a wrong target shows in the list.
        return activity -> ran.add(name + (activity == expected ? "" : "!"));
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).create().get();
    }

    @Test
    public void dispatcherWaitsForResumedActivityAndKeepsOrder() throws Exception {
        UiDispatcher ui = new UiDispatcher();
        Activity a = activity();
        Activity b = activity();
        ui.dispatch(record("1", a));
        assertTrue(ran.isEmpty());
        ui.onResume(a);
        ui.dispatch(activity -> {
            ran.add("2");
            ui.dispatch(record("2.1", a)); // from inside a dispatch: at once
        });
        ui.dispatch(record("3", a));
        // Everything dispatched while a was resumed must run on a by the idle below; 4 arrives
        // with no activity resumed and must wait.
        ui.onPause(a);
        ui.dispatch(record("4", b));
        ui.onPause(b);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1", "2", "2.1", "3"), ran);
        // Resuming b alone hands the queued 4 to b.
        ui.onResume(b);
        ui.dispatchActivity(a); // a stale hand-over for a paused activity runs nothing
        assertEquals(Arrays.asList("1", "2", "2.1", "3", "4"), ran);

        for (int i = 5; i < 8; i++) {
            String name = String.valueOf(i);
            // A task that runs off the main looper is tagged "!". The loop below sleeps and idles
            // the looper, for up to about 5 s, until all three have run in order.
            ui.post(() -> ran.add(name + (Looper.myLooper() == Looper.getMainLooper() ? "" : "!")));
        }
        for (int i = 0; i < 500 && ran.size() < 8; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("1", "2", "2.1", "3", "4", "5", "6", "7"), ran);
    }

    @Test
    public void backgroundAfterLastActivityLeavesUnlessReplacedDuringConfigChange() {
        ActivityTracker tracker = new ActivityTracker(new UiDispatcher());
        ActivityCallbacks callbacks = new ActivityCallbacks(tracker, null);
        Activity a = activity();
        callbacks.onActivityCreated(a, null);
        assertFalse(tracker.isInBackground());
        // An activity that is created and then destroyed without ever starting still counts as
        // leaving, so the tracker is in background at once.
        callbacks.onActivityDestroyed(a); // finished in onCreate
        assertTrue(tracker.isInBackground());

        Activity b = activity();
        callbacks.onActivityCreated(b, null);
        callbacks.onActivityStarted(b);
        callbacks.onActivityResumed(b);
        // Marks b as changing configuration, so its stop does not report background right away.
        ReflectionHelpers.setField(Activity.class, b, "mChangingConfigurations", true);
        callbacks.onActivityPaused(b);
        callbacks.onActivityStopped(b);
        assertFalse(tracker.isInBackground());
        Activity c = activity();
        callbacks.onActivityCreated(c, null);
        // Two seconds of looper time pass; c was created meanwhile, so the tracker stays in
        // foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse("the recreated activity came in time", tracker.isInBackground());

        ReflectionHelpers.setField(Activity.class, c, "mChangingConfigurations", true);
        callbacks.onActivityPaused(c);
        callbacks.onActivityStopped(c);
        assertFalse(tracker.isInBackground());
        // With no successor for c, the delayed check runs within these two seconds and reports
        // background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("no successor: background", tracker.isInBackground());
    }
}
