/*
 * Keeps one monitor per view in a weak map, creating a ViewMonitor, AdapterViewMonitor or
 * PositionedViewMonitor as needed, and attaches one data set observer per adapter. It also records
 * every bound setter, and once install supplies the hook loader, hooks them all with one shared
 * SetterHook. Setters recorded before install are registered when install runs. When app code
 * calls such a setter, onSetterInvoked finds the view's monitor and passes it each binding of that
 * method that fits the view.
 */
package com.apptimize;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Creates the monitors of views and reuses the one a view already has; hooks the bound setters
 * so that a setter called by app code re-applies the override of the view it was called on.
 */
final class NodeFactory {
    /** Told of a bound setter called on a view that has no monitor yet. */
    interface Callback {
        void onUnmonitoredView(View view);
    }

    private final ClassLoader classLoader;
    private final PropertyResolver resolver;
    private final UiDispatcher dispatcher;
    private final ValueSink sink;
    private final Config config;
    /**
     * Weak keys let a view or adapter be collected once nothing else holds it. The maps are read
     * and written under the factory's lock.
     */
    private final Map<View, ViewNode> nodes = new WeakHashMap<View, ViewNode>();
    private final Map<Adapter, AdapterViewWatcher> watchers = new WeakHashMap<Adapter, AdapterViewWatcher>();
    /**
     * Insertion-ordered, so install registers setters in the order they were first hooked.
     */
    private final Set<Method> hooked = new LinkedHashSet<Method>();
    private final List<Callback> callbacks = new ArrayList<Callback>();
    private final SetterHook hook = new SetterHook(this);
    private NativeLibraryLoader hooks;

    NodeFactory(ClassLoader classLoader, PropertyResolver resolver, UiDispatcher dispatcher, ValueSink sink, Config config) {
        this.classLoader = classLoader;
        this.resolver = resolver;
        this.dispatcher = dispatcher;
        this.sink = sink;
        this.config = config;
    }

    PropertyResolver getPropertyResolver() {
        return resolver;
    }

    UiDispatcher getDispatcher() {
        return dispatcher;
    }

    ValueSink getValueSink() {
        return sink;
    }

    /**
     * Returns the live list; adding to it registers a callback.
     */
    List<Callback> getCallbackRegistry() {
        return callbacks;
    }

    boolean canMonitor(View view) {
        return view != null;
    }

    /** The monitor of a view, null if it has none. */
    synchronized ViewNode findNode(View view) {
        return nodes.get(view);
    }

    /** The monitor of the child {@code index} of {@code parent}; an existing one is moved and refreshed. */
    ViewNode createNode(View view, ViewSource parent, int index) {
        ViewNode node = findNode(view);
        // A plain monitor is reused and moved to the new parent and index. A positioned monitor,
        // made for an adapter row, is replaced when the view is now a plain child.
        if (node != null && !(node instanceof PositionedViewMonitor)) {
            node.update(parent, index);
        } else {
            node = view instanceof AdapterView
                    ? new AdapterViewMonitor((AdapterView) view, parent, index, this)
                    : new ViewMonitor(view, parent, index, this);
            synchronized (this) {
                nodes.put(view, node);
            }
            ClickTracker.viewIndex.register(view, node);
        }
        // Runs for reused monitors too. watchAdapter skips adapters that are already watched, so
        // repeated calls add no second observer.
        if (node instanceof AdapterViewMonitor) {
            watchAdapter((AdapterView) view, (AdapterViewMonitor) node);
        }
        // Every call, whether the monitor is new or reused, ends with a refresh.
        node.refresh();
        return node;
    }

    /** The monitor of an adapter view's row at adapter {@code position}. */
    ViewNode createPositionedNode(View view, AdapterViewMonitor parent, int position) {
        ViewNode node = findNode(view);
        if (node instanceof PositionedViewMonitor) {
            // A reused row monitor gets the new parent with a null index plus its new position, so
            // a recycled row that moves from position 3 to 17 keeps its monitor.
            node.update(parent, null);
            ((PositionedViewMonitor) node).setPosition(position);
        } else {
            // Any other monitor the view had, such as a plain one, is replaced.
            node = new PositionedViewMonitor(view, parent, position, this);
            synchronized (this) {
                nodes.put(view, node);
            }
            ClickTracker.viewIndex.register(view, node);
        }
        node.refresh();
        return node;
    }

    private synchronized void watchAdapter(AdapterView view, AdapterViewMonitor monitor) {
        final Adapter adapter = view.getAdapter();
        // With no adapter yet, no observer is added; a later createNode adds it once an adapter is
        // set.
        if (adapter == null || watchers.containsKey(adapter)) {
            return;
        }
        // The watcher is tied to the first monitor that saw this adapter.
        final AdapterViewWatcher watcher = new AdapterViewWatcher(dispatcher, monitor);
        adapter.registerDataSetObserver(watcher);
        watchers.put(adapter, watcher);
    }

    /** Hooks the bound setters through the hook engine's loader, now and from now on. */
    synchronized void install(NativeLibraryLoader hooks) {
        // Storing the loader lets later hook calls register at once.
        this.hooks = hooks;
        for (Method method : hooked) {
            hooks.register(method, hook);
        }
    }

    /** Hooks a bound setter (once). */
    synchronized void hook(Method method) {
        // add returns false for a method already recorded. With no loader yet, the method is only
        // recorded.
        if (hooked.add(method) && hooks != null) {
            hooks.register(method, hook);
        }
    }

    /** A hooked setter was called on {@code receiver}: its monitor re-applies the bound overrides. */
    void onSetterInvoked(Method method, Object receiver) {
        // Static setters, whose receiver is null, and non-view receivers are ignored.
        if (!(receiver instanceof View)) {
            return;
        }
        final View view = (View) receiver;
        final ViewNode node = findNode(view);
        if (node == null) {
            // A view with no monitor goes to every callback and gets no binding handling.
            for (Callback callback : callbacks) {
                callback.onUnmonitoredView(view);
            }
            return;
        }
        for (ViewBinding<?, ?, ?> binding : resolver.getBindings(method)) {
            // One setter can back several bindings. Only those whose mapper's view type fits this
            // view are passed on, so a TextView binding is skipped for a plain View receiver.
            if (binding.getMapper().getViewType().isInstance(view)) {
                node.onMethodInvoked(binding, method);
            }
        }
    }

    /** The handler the hook engine calls after a hooked setter ran. */
    static final class SetterHook extends MethodHandler {
        private final NodeFactory factory;

        SetterHook(NodeFactory factory) {
            this.factory = factory;
        }

        @Override
        public void invoke(Method method, Object receiver, Object[] arguments) {
            // The arguments are ignored; only the method and the receiver matter.
            factory.onSetterInvoked(method, receiver);
        }
    }
}
