/*
 * Installs an accessibility delegate on the view that reports clicks and long clicks to the
 * monitor, then hands every event on to the delegate it replaced, or to the default handling.
 * Running the task again for the same monitor leaves the view as it is, and a delegate left by
 * another monitor is replaced, not stacked on.
 */
package com.apptimize;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * Listens to a view's clicks (primary event) and long clicks (secondary event) for its monitor,
 * through the view's accessibility delegate, which keeps the app's own delegate working.
 */
final class ViewListener implements Runnable {
    private final ViewMonitor monitor;
    private final View view;

    ViewListener(ViewMonitor monitor, View view) {
        this.monitor = monitor;
        this.view = view;
    }

    @Override
    public void run() {
        View.AccessibilityDelegate current = view.getAccessibilityDelegate();
        if (current instanceof EventDelegate) {
            if (((EventDelegate) current).monitor == monitor) {
                return;
            }
            // Unwraps the other monitor's delegate so that only one EventDelegate sits on the
            // view, while the app's delegate beneath it is kept.
            current = ((EventDelegate) current).previous;
        }
        view.setAccessibilityDelegate(new EventDelegate(monitor, current));
    }

    private static final class EventDelegate extends View.AccessibilityDelegate {
        final ViewMonitor monitor;
        final View.AccessibilityDelegate previous;

        EventDelegate(ViewMonitor monitor, View.AccessibilityDelegate previous) {
            this.monitor = monitor;
            this.previous = previous;
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                monitor.onPrimaryEvent();
            } else if (eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) {
                monitor.onSecondaryEvent();
            }
            // Forwarding keeps the app's own delegate working; the default handling runs only when
            // the view had no earlier delegate.
            if (previous != null) {
                previous.sendAccessibilityEvent(host, eventType);
            } else {
                super.sendAccessibilityEvent(host, eventType);
            }
        }
    }
}
