/*
 * Keeps one ViewHandle per page object in a WeakHashMap, so a page the app drops takes its handle
 * with it. onPageView creates the handle on first sight and reuses it afterwards, so listeners get
 * the same handle for every view of one page; onPageRemoved drops the handle. The map is guarded
 * by its own lock, while listeners are called outside that lock from a copy-on-write list that
 * allows adding listeners during a dispatch.
 */
package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a handle per page-like object (a fragment, say) and tells its listeners when a page's
 * view is shown and when the page goes. The hook engine's page callbacks call it.
 */
final class PageController {
    private final UiDispatcher dispatcher;
    private final Config config;
    private final Map<Object, ViewHandle> handles = new WeakHashMap<Object, ViewHandle>();
    private final List<MonitorListener> listeners = new CopyOnWriteArrayList<MonitorListener>();

    PageController(UiDispatcher dispatcher, Config config) {
        this.dispatcher = dispatcher;
        this.config = config;
    }

    void addListener(MonitorListener listener) {
        listeners.add(listener);
    }

    /** The page's view was created or shown. */
    void onPageView(Object page, View view) {
        final ViewHandle handle;
        synchronized (handles) {
            ViewHandle existing = handles.get(page);
            if (existing == null) {
                existing = new ViewHandle(page);
                handles.put(page, existing);
            }
            handle = existing;
        }
        for (MonitorListener listener : listeners) {
            listener.onDispatchView(handle, view);
        }
    }

    /** The page's view was destroyed. */
    void onPageRemoved(Object page) {
        final ViewHandle handle;
        synchronized (handles) {
            handle = handles.remove(page);
        }
        // A removal for a page never shown, or a second removal of the same page, reaches no
        // listener.
        if (handle == null) {
            return;
        }
        for (MonitorListener listener : listeners) {
            listener.onDispatch(handle);
        }
    }
}
