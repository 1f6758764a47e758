/*
 * Process-wide static holder of the front activity. onShown sets it and onBackground clears it,
 * and each then pushes the new state to every listener. The activity is held weakly, so this
 * tracker does not keep it alive; an activity that has been collected is reported as background.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's lifecycle state (the activity in front, or the background), told to the registered receivers.
 */
final class AppLifecycleTracker {
    /**
     * Copy-on-write, so dispatch can iterate without locking while listeners are added from other
     * threads.
     */
    private static final List<ChangeEvent> listeners = new CopyOnWriteArrayList<ChangeEvent>();
    private static WeakReference<Activity> front;
    /**
     * False until the first show or background event; until then, dispatch tells nobody anything.
     */
    private static boolean known;

    private AppLifecycleTracker() {
    }

    static void addListener(ChangeEvent listener) {
        listeners.add(listener);
    }

    static void onShown(Activity activity) {
        synchronized (AppLifecycleTracker.class) {
            front = new WeakReference<Activity>(activity);
            known = true;
        }
        dispatch();
    }

    static void onBackground() {
        synchronized (AppLifecycleTracker.class) {
            front = null;
            known = true;
        }
        dispatch();
    }

    /**
     * Tells every receiver the current state.
     */
    static void dispatch() {
        Activity activity;
        synchronized (AppLifecycleTracker.class) {
            if (!known) {
                return;
            }
            activity = front == null ? null : front.get();
        }
        for (ChangeEvent listener : listeners) {
            if (activity == null) {
                listener.onChange();
            } else {
                listener.onChange(activity);
            }
        }
    }
}
