/*
 * install registers a ViewClickHandler for View.performClick with the native hook loader. The
 * shared static viewIndex maps each monitored view to its ViewNode, so a click can be matched to
 * its node. If the method is missing, the error is logged and clicks stay untracked.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hooks View.performClick: a click on a view the SDK monitors records that view's path records
 * in the event log, off the UI thread's caller through the UI dispatcher.
 */
final class ClickTracker {
    static final String TAG = ClickTracker.class.getSimpleName();

    /** The monitored views of the tracked activities and their nodes. */
    static final class ViewIndex {
        /**
         * Weak keys let a view that is no longer referenced elsewhere be collected without an
         * unregister call, and its entry disappears with it.
         */
        private final Map<View, ViewNode> nodes = new WeakHashMap<View, ViewNode>();

        /**
         * WeakHashMap does no locking of its own, so both methods lock the index.
         */
        synchronized void register(View view, ViewNode node) {
            nodes.put(view, node);
        }

        /**
         * Returns null for a view that was never registered or has already been collected.
         */
        synchronized ViewNode findNode(View view) {
            return nodes.get(view);
        }
    }

    static final ViewIndex viewIndex = new ViewIndex();

    final UiDispatcher dispatcher;
    final Connection connection;

    ClickTracker(UiDispatcher dispatcher, Connection connection) {
        this.dispatcher = dispatcher;
        this.connection = connection;
    }

    void install(NativeLibraryLoader hooks) {
        try {
            hooks.register(View.class.getDeclaredMethod("performClick"), new ViewClickHandler(this));
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorThrowable(TAG, e.getMessage(), e);
        }
    }
}
