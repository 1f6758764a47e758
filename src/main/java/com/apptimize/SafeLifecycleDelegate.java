package com.apptimize;

import android.app.Activity;

/*
* Forwards lifecycle events to the delegate unless the guard is active,
* and dispatches application lifecycle events if the guard became active meanwhile.
* */
class SafeLifecycleDelegate implements ChangeEvent {
    private final Tracker guard;
    private final ChangeEvent delegate;

    public SafeLifecycleDelegate(Tracker guard, final ChangeEvent delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onChange() {
        if (guard != null && guard.isActive()) {
            return;
        }

        delegate.onChange();
        if (guard != null && guard.isActive()) {
            AppLifecycleTracker.dispatch();
        }
    }

    @Override
    public void onChange(final Activity activity) {
        if (guard != null && guard.isActive()) {
            return;
        }
        delegate.onChange(activity);
        if (guard != null && guard.isActive()) {
            AppLifecycleTracker.dispatch();
        }
    }
}
