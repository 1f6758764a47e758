/*
 * Registers handlers for Activity's onResume, onPause and onPostResume with the native hook
 * loader. Those handlers call back into this object, which passes resumes and pauses to the UI
 * dispatcher and post-resumes to the view tracker.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hooks the activities' onResume / onPause / onPostResume and hands them on: the UI dispatcher
 * learns the current activity, the view tracker applies the visual changes to a resumed one.
 */
final class LifecycleHooks {
    private final UiDispatcher dispatcher;
    private final ActivityViewTracker viewTracker;

    LifecycleHooks(UiDispatcher dispatcher, ActivityViewTracker viewTracker) {
        this.dispatcher = dispatcher;
        this.viewTracker = viewTracker;
    }

    void install(NativeLibraryLoader hooks) {
        try {
            // If a lookup fails, the registrations after it are skipped and the earlier ones stay.
            // When there is no hook engine, register returns false, and that result is ignored
            // here.
            hooks.register(Activity.class.getDeclaredMethod("onResume"), new ResumeHandler(this));
            hooks.register(Activity.class.getDeclaredMethod("onPause"), new PauseHandler(this));
            hooks.register(Activity.class.getDeclaredMethod("onPostResume"), new ActivityHandler(this));
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorThrowable(LifecycleHooks.class.getSimpleName(), e.getMessage(), e);
        }
    }

    /** The activity is in front and laid out. */
    void handleActivity(Activity activity) {
        // The tracker may be null; then a post-resume does nothing.
        if (viewTracker != null) {
            viewTracker.onActivityResumed(activity);
        }
    }

    void handleResume(Object receiver) {
        // Receivers that are not activities are ignored.
        if (receiver instanceof Activity) {
            dispatcher.onResume((Activity) receiver);
        }
    }

    void handlePause(Object receiver) {
        if (receiver instanceof Activity) {
            dispatcher.onPause((Activity) receiver);
        }
    }
}
