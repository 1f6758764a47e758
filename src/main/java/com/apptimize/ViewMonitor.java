package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles binding values to a View and its descendents
 */
public class ViewMonitor implements ViewNode {
    /**
     * Weak reference to the View. Since Views can be GCed out from under us, we need to take the
     * proactive approach of holding a weak reference such that we can detect when the View has
     * gone away and stop attaching to it.
     */
    private final WeakReference<View> viewRef;

    /**
     * The provider that instantiated this particular ViewMonitor.
     */
    private @NonNull
    ViewSource provider;


    private boolean locked = false;

    @NonNull
    final PropertyResolver resolver;
    private @NonNull
    final NodeFactory nodeFactory;
    private @NonNull
    final UiDispatcher dispatcher;

    private @NonNull
    final ValueSink sink;

    /**
     * The index of this particular view among its parent's children; may be null.
     */
    private Integer index;

    /**
     * The local values assigned to this particular node
     */
    @NonNull ExperimentSelector state;

    /**
     * Starts as null; set from the latest state after each state change.
     */
    private Integer lastHash = null;

    private @NonNull List<ViewEventTrigger> triggers = new ArrayList<ViewEventTrigger>();

    /**
     * Override values, keyed by binding.
     */
    @NonNull Map<ViewBinding<?,?,?>, Object> overrides;
    /**
     * Child monitors
     */
    private @NonNull List<ViewNode> children;

    /**
     * When applying a change, we need to know that we're in an update operation
     * so that method invocations caused by it are ignored.
     */
    boolean updating = false;

    private @NonNull Set<ViewBinding<?,?,?>> inProgress = new HashSet<ViewBinding<?, ?, ?>>();

    static final String logTag = ViewMonitor.class.getSimpleName();

    /**
     * String table; entries are stored XOR-encoded and decoded once at class load.
     */
    static final String[] strings;

    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        final int[] key = {74, 31, 2, 92, 75};

        strings = new String[encoded.length];

        for (int entry = 0; entry < encoded.length; ++entry) {
            final char[] chars = encoded[entry].toCharArray();

            for (int i = 0; i < chars.length; ++i) {
                chars[i] = (char) (chars[i] ^ key[i % key.length]);
            }

            strings[entry] = new String(chars).intern();
        }
    }

    public ViewMonitor(
            @NonNull final View view,
            @NonNull final ViewSource provider,
            final Integer index,
            @NonNull final NodeFactory nodeFactory) {

        viewRef = new WeakReference<View>(view);
        this.provider = provider;
        this.index = index;
        this.overrides = new HashMap<ViewBinding<?, ?, ?>, Object>();
        this.nodeFactory = nodeFactory;
        this.resolver = nodeFactory.getPropertyResolver();
        this.dispatcher = nodeFactory.getDispatcher();
        this.sink = nodeFactory.getValueSink();

        this.children = new ArrayList<ViewNode>();
        this.state = ExperimentSelector.empty();

    }

    @Override
    public void refresh() {

        updateState();

        children = collectChildren();
    }


    @Override
    public void update(@NonNull ViewSource provider, final Integer index) {
        if (!locked) {
            this.provider = provider;
            this.index = index;
        }

        updateState();
    }

    @Override
    public void lock() {
        locked = true;
    }

    /**
     * Computes the current state of this node based on its descriptor.
     *
     * @return The current state, if still attached to a View. Otherwise, this call yields an
     * empty state.
     */
    private @NonNull
    ExperimentSelector computeState() {
        final View view = viewRef.get();

        if (view == null) {
            return ExperimentSelector.empty();
        }

        return provider.getState().resolve(createDescriptor(view),
                new ValueMap(resolver, view, overrides));
    }

    /**
     * Applied to current value maps to collect state. A value can be either local to this
     * view, or in a descendent subview
     */
    @Override
    public void updateState() {
        setState(computeState());
    }

    private void setState(@NonNull ExperimentSelector newState) {
        if (state.isEmpty() && newState.isEmpty()) {
            return;
        }

        state = newState;

        for (ViewNode child : children) {
            child.updateState();
        }

        for (Change change : state.getAllItems()) {
            sink.accept(change.getPayload());
        }

        triggers = state.getTriggers();

        registerListener();

        lastHash = newState.getChangesHash();
    }


    @Override
    public JSONObject toJson() {
        return buildJson();
    }

    /**
     * Creates nodes for the supported child views of the watched view.
     */
    protected @NonNull List<ViewNode> collectChildren() {
        final List<ViewNode> nodes = new ArrayList<ViewNode>();

        final View view = viewRef.get();

        if (view == null) return nodes;

        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;

            final int count = viewGroup.getChildCount();

            for (int index = 0; index < count; ++index) {
                if(nodeFactory.canMonitor(viewGroup.getChildAt(index))){
                    nodes.add(nodeFactory.createNode(viewGroup.getChildAt(index), this, index));
                }
            }
        }

        return nodes;
    }

    /**
     * Rebuilds children. This is useful when views are added or removed to a view hierarchy
     */
    @Override
    public void refreshChildren(){
        final List<ViewNode> oldChildren = children;

        final Set<ViewSource> currentNodes = new HashSet<ViewSource>();

        collectNodes(currentNodes);

        children = collectChildren();

        for (final ViewNode child : children) {
            child.propagateUpdate(false, currentNodes);
        }
    }

    @Override
    public void collectNodes(@NonNull Set<ViewSource> nodes) {
        for (final ViewNode child : children) {
            nodes.add(child);

            child.collectNodes(nodes);
        }
    }

    @SneakyThrows
    private JSONObject buildJson() {
        dispatcher.assertResumed();

        final View view = viewRef.get();

        if (view == null) {
            return new JSONObject();
        }

        final JSONObject result = describeView(view);

        final JSONArray properties = resolver.describeProperties(view);

        applyOverrides(view, properties);

        if (properties.length() == 0) {
            ApptimizeLogger.verbose(logTag, strings[18] + view.getClass().getName());
        }

        final JSONArray childArray = new JSONArray();

        for (final ViewSource child : children) {
            childArray.put(child.toJson());
        }

        result.put(strings[19], childArray);

        result.put(strings[20], properties);

        return result;
    }

    @SneakyThrows
    private void applyOverrides(@NonNull final View view, @NonNull final JSONArray properties) {
        for (int i = 0; i < properties.length(); ++i) {
            final JSONObject property = properties.getJSONObject(i);

            final ViewBinding<?, ?, ?> binding = resolver.getBinding(view,
                    property.getString(strings[5]));

            final Object value;

            if (overrides.containsKey(binding)) {
                value = overrides.get(binding);
            } else {
                value = property.get(strings[6]);
            }

            properties.getJSONObject(i).put(strings[4], value);
        }
    }

    @Override
    public @NonNull ExperimentSelector getState() {
        return state;
    }

    @Override
    public @NonNull List<EventRecord> getHierarchy() {
        final View view = viewRef.get();

        if (view == null) {
            return new ArrayList<EventRecord>();
        }

        final List<EventRecord> result = provider.getHierarchy();

        result.add(createDescriptor(view));

        return result;
    }

    protected @NonNull
    EventRecord createDescriptor(@NonNull final View view) {
        return ReflectionRefFactory.getOrCreateIndexed(
                strings[21],
                view.getClass(), null,
                index);
    }

    @SneakyThrows
    private @NonNull
    JSONObject describeView(@NonNull final View view) {
        final Point offset = ViewGeometry.getOffset(view);

        final JSONObject result = new JSONObject();

        result.put(strings[8], view.getLeft() + offset.x);

        result.put(strings[15], view.getClass().getName());

        result.put(strings[10], EventRecord.toJsonArray(getHierarchy()));

        result.put(strings[17], getSupportedActions(view));

        result.put(strings[12], createAccessor(view));

        result.put(strings[16], view.getWidth());

        result.put(strings[13], view.getTop() + offset.y);

        result.put(strings[11], view.getHeight());

        result.put(strings[14], ViewGeometry.getDetails(view));

        if (view instanceof ViewGroup) {
            if (Build.VERSION.SDK_INT >= 18) {
                result.put(strings[9],
                        ClipChildrenHelper.isClipChildren((ViewGroup) view));
            }
        }

        return result;
    }

    /**
     * Creates a reference to the view visited for facilitating remote operations on the view.
     *
     * @param view The view visited.
     *
     * @return The accessor, tied to a particular View.
     */
    private @NonNull JSONObject createAccessor(@NonNull final View view) {
        return new ViewAccessor(this, view);
    }

    protected @NonNull
    JSONArray getSupportedActions(@NonNull View view) {
        final JSONArray result = new JSONArray();

        if (view.isClickable()) {
            result.put(strings[1]);
        }

        return result;
    }

    @Override
    public void propagateUpdate(boolean updated, @NonNull Set<ViewSource> oldNodes) {
        if (locked && !updated) {
            return;
        }

        if(!oldNodes.contains(this)) {
            applyAll();
        }

        for (ViewSource child : children) {
            child.propagateUpdate(false, oldNodes);
        }
    }

    private void applyAll() {
        applyValues(Collections.<ViewBinding>emptySet());
    }

    @SneakyThrows
    private void applyValues(@NonNull final Collection<ViewBinding> values) {
        dispatcher.assertOnThread();

        final View view = viewRef.get();

        //View has gone away, disable ongoing monitoring.
        if (view == null) {
            return;
        }

        final boolean cached = updating;

        updating = true;

        try {
            if (overrides.isEmpty()) {
                return;
            }

            for (final Map.Entry<ViewBinding<?,?,?>, Object> override : overrides.entrySet()) {
                if (!values.contains(override.getKey())) {
                    // If the current value cannot be read, the override is applied anyway.
                    boolean update = true;

                    try {
                        if (MetadataComparer.deepEquals(override.getKey().readValue(view), override.getValue())) {
                            update = false;
                        }
                    } catch (final ApplyException e) {
                        ApptimizeLogger.warningThrowable(
                                logTag, strings[2] +
                                        override.getKey().getName(), e);
                    } catch (final JSONException e) {
                        ApptimizeLogger.warningThrowable(
                                logTag, strings[3] +
                                        override.getKey().getName(), e);
                    }

                    if (update) {
                        override.getKey().writeValue(view, override.getValue());
                    }
                }
            }
        } finally {
            updating = cached;
        }
    }

    private void applyOverride(@NonNull final ViewBinding<?,?,?> binding) {
        if (!AppEnvironmentUtils.isOnMainThread()) {
            throw new IllegalStateException(strings[0]);
        }

        //Might have been cleared out, or it was just a value update through a graph.
        if (!overrides.containsKey(binding)) {
            return;
        }

        final View view = viewRef.get();

        if (view == null) {
            return;
        }

        dispatcher.runSafely(new ApplyTask(this, binding, view));
    }


    @Override
    public void onPrimaryEvent() {
        for (final ViewEventTrigger trigger : triggers) {
            if (trigger.getType().equals(strings[7])) {
                sink.accept(trigger.getPayload());
            }
        }

    }

    @Override
    public void onSecondaryEvent() {
        for (final ViewEventTrigger trigger : triggers) {
            if (trigger.getType().equals(strings[22])) {
                sink.accept(trigger.getPayload());
            }
        }
    }

    /**
     * Registers a listener for the event. The type of event depends on the type of View.
     * Does nothing if the reference to the View was cleared.
     */
    private void registerListener() {
        final View view = viewRef.get();

        if (view == null) {
            return;
        }

        dispatcher.postToView(view, new ViewListener(this, view));
    }

    @Override
    public void onMethodInvoked(
            @NonNull final ViewBinding<?,?,?> binding,
            final Method method) {
        if (updating || inProgress.contains(binding)) {
            return;
        }

        try {
            inProgress.add(binding);

            if (DebugFlags.enabled) {
                MethodRecorder.record(binding, method);
            }

            applyOverride(binding);

            updateState();
        } finally {
            inProgress.remove(binding);
        }
    }


    /**
     * Returns the reference to the view being watched. This method should be used with
     * extreme care; the reference to the view is weak and will be cleared out as soon as
     * the view is GCed
     * @return reference to the view being watched
     */
    protected @NonNull WeakReference<View> getViewRef() {
        return viewRef;
    }
}
