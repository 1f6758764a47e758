/*
 * Holds the SDK's current experiment configuration and turns each accepted experiment, together
 * with fetched results, into a stored sync state that observers receive. Two StateHolder sources
 * exist: the default one passed to the constructor and a pending one built over the second
 * DataStore. activeSource points at one of them, and hasPendingSource tells which by identity.
 * Incoming experiments enter through enqueue or enqueueOrSend, pass the listener chain, and reach
 * processResult, which evaluates conditions, walks the experiment with visitors, saves a SyncState
 * and posts results. onFetchedMap and onNewConfig switch to the pending source; handleFailure and
 * revertToDefault switch back.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Manages experiment state synchronization.
 */
public class ExperimentSyncManager implements BitmapListener {

    /**
     * Tag for every log call in this class, assigned in the static block to the class's simple
     * name.
     */
    static final String logTag;

    /**
     * Table of 18 decoded strings read by fixed index, used as log messages and as the names
     * passed to syncClient.record and registerMethod.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[18];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        decoded[12] = decode("");
        decoded[13] = decode("");
        decoded[14] = decode("");
        decoded[15] = decode("");
        decoded[16] = decode("");
        decoded[17] = decode("");
        strings = decoded;
        // Runs after the strings table is filled, so both static fields are set before any
        // instance code can log.
        logTag = ExperimentSyncManager.class.getSimpleName();
    }

    /**
     * Each character is stored XOR-ed with a repeating five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key depends only on the position modulo 5, so index 7 uses the case 2 key, the
            // same as index 2.
            switch (index % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 44;
                    break;
            }
            // XOR with the same key twice gives back the original char, so this one routine both
            // encodes and decodes.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interned so that equal decoded strings share a single instance.
        return new String(chars).intern();
    }

    /**
     * Failures counted since the last onNewConfig reset; handleFailure refreshes on the first one
     * and reverts on the second.
     */
    private int retryCount = 0;
    /**
     * Built in the constructor over the dispatchHandler store; onNewConfig makes it active.
     */
    private final StateHolder pendingSource;
    /**
     * The constructor's emptyConfig; enqueue parks records here while the pending source is
     * active.
     */
    private final StateHolder defaultSource;
    /**
     * Either pendingSource or defaultSource; hasPendingSource compares it by reference.
     */
    StateHolder activeSource;
    private final List<BitmapSink> listeners;
    private DataStore snapshotSource;
    /**
     * Latest SyncState, set by saveState, restoreState or the snapshot parse in refresh; null
     * until one of them runs, which getTimestamp and getExperimentIds treat as empty.
     */
    private SyncState currentState;
    private final Connection connection;
    private final String appKey;
    private final String appId;
    private final Config sdkContext;
    private final MetricsSink metricsSink;
    private final FeatureFlags assignmentTracker;
    private ScopeProvider scopeProvider;

    /**
     * Copy-on-write list, so addObserver can append while another thread iterates it without a
     * ConcurrentModificationException.
     */
    List<ResultsListener> observers = new CopyOnWriteArrayList<>();

    @Override
    public synchronized long getTimestamp() {
        Adler32 cs = new Adler32();
        Set<Long> pending = new HashSet<>();
        Set<String> pendingAliases = new HashSet<>();
        if (currentState != null) {
            pending = currentState.getEnrolledIds();
            pendingAliases = currentState.getKeys();
        }
        CryptoUtils.updateChecksum(cs, CryptoUtils.checksum(pending));
        CryptoUtils.updateChecksum(cs, CryptoUtils.checksum(pendingAliases));
        return cs.getValue();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void save() {
    }

    @Override
    public void flush() {
    }

    /**
     * Without a pending source, the experiment is processed at once with overwriteOK false.
     * Otherwise the record is only stored on the default source, where revertToDefault reads it
     * back.
     */
    public synchronized void enqueue(final Experiment experiment,
                                     final String urlHash,
                                     final String etag,
                                     final ResultsV3 results,
                                     final Set<Long> pending,
                                     final EvalContext context) {
        if (!hasPendingSource()) {
            enqueueOrSend(experiment, urlHash, etag, false, results, pending, context);
            return;
        }
        // The timestamp comes from the scheduler's clock, not from the experiment.
        SyncRecord syncRecord = new SyncRecord(appId, urlHash, etag, sdkContext.getScheduler().now(), experiment, pending);
        defaultSource.setRecord(syncRecord);
    }

    /**
     * Applies the given results to the record of the active source.
     * Without such a record the callback runs right away.
     */
    public synchronized void refresh(final ResultsV3 results,
                                     final Set<Long> pending,
                                     final EvalContext context,
                                     final Runnable callback) {
        // Reads the record of whichever source is active at call time.
        SyncRecord syncRecord = activeSource.getRecord();
        if (syncRecord == null) {
            ApptimizeLogger.debugTagged(logTag, strings[17]);
            callback.run();
            return;
        }
        final Experiment current = syncRecord.getContent();
        // Since current is typed Experiment, this check fails only when the record holds no
        // content. In that case the state is instead parsed from snapshotSource and only the
        // callback passes the listener chain.
        if (current instanceof Experiment) {
            dispatchRunnable(current, new ApplyResultsTask(this, current, results, syncRecord, pending, context, callback));
            return;
        }
        currentState = SyncStateParser.parse(snapshotSource.load(), sdkContext);
        dispatchRunnable(current, new CompletionCallbackRunnable(this, callback));
    }

    /**
     * Re-reads the active record at call time. Equal versions still apply: current 5 with proposed
     * 5 proceeds, while current 6 with proposed 5 is dropped.
     */
    private synchronized void applyIfNewer(Experiment proposed, ResultsV3 results, SyncRecord initialRecord, Set<Long> pending, EvalContext context) {
        SyncRecord current = getCurrentRecord();
        if (current == null || current.getContent().getVersion() <= proposed.getVersion()) {
            processResult(proposed, results, initialRecord, pending, context);
        }
    }

    /**
     * Wraps the handler in a ListenerDispatchRunnable; enqueueOrSend uses this one.
     */
    private static Runnable createRunnable(final Experiment experiment,
                                           final LinkedNode<BitmapSink> listeners,
                                           final Runnable handler) {
        return new ListenerDispatchRunnable(listeners, handler, experiment);
    }

    /**
     * Wraps the callback in a ListenerCallbackRunnable; refresh uses this one.
     */
    static Runnable wrapCallback(final Experiment experiment, final LinkedNode<BitmapSink> listeners, final Runnable callback) {
        return new ListenerCallbackRunnable(listeners, callback, experiment);
    }

    private void dispatchWithListeners(final Experiment experiment, final Runnable handler) {
        // Builds a fresh linked chain from the listeners list on each call and runs it on the
        // calling thread.
        createRunnable(experiment, LinkedNode.fromList(listeners), handler).run();
    }

    private void dispatchRunnable(final Experiment experiment, final Runnable handler) {
        wrapCallback(experiment, LinkedNode.fromList(listeners), handler).run();
    }

    void handleFailure() {
        // Has no effect while sync is disabled or while the default source is already active.
        if (!sdkContext.getSyncSettings().isEnabled() || !hasPendingSource()) {
            return;
        }
        // First failure: the counter becomes 1 and the active source is refreshed. Second failure:
        // it becomes 2 and the manager reverts, after which hasPendingSource is false and later
        // calls return early.
        if (++retryCount == 2) {
            revertToDefault();
            return;
        }
        if (retryCount == 1) {
            activeSource.refresh();
        }
    }

    public void onNewConfig(Experiment experiment) {
        // The source switch, refresh and persist happen together under the lock, so no other
        // synchronized method sees a half-switched source.
        synchronized (this) {
            retryCount = 0;
            ApptimizeLogger.info(logTag, strings[5]);
            activeSource = pendingSource;
            activeSource.refresh();
            activeSource.persist();
        }
        // Tracking and recording run after the lock is released, so they do not hold this
        // instance's monitor.
        connection.trackEventAsync(experiment, "", null, true);
        try {
            syncClient.record(strings[6], getTimestamp(), JsonUtil.toMap(experiment.toJson()));
        } catch (JSONException e) {
            // A JSON failure is logged and reported to diagnostics; the switch above stays in
            // effect.
            ApptimizeLogger.warningTaggedThrowable(logTag, strings[7], e);
            sdkContext.getDiagnostics().report(DiagnosticEvent.ERROR, e);
        }
    }

    public void revertToDefault() {
        Experiment current = null;
        Object syncId = null;
        SyncRecord syncRecord;
        synchronized (this) {
            // The outgoing source is refreshed before activeSource is replaced.
            activeSource.refresh();
            activeSource = defaultSource;
            syncRecord = activeSource.getRecord();
            if (syncRecord != null) {
                current = syncRecord.getContent();
            }
        }
        // The event is tracked only when the default record has content, using that record's URL
        // hash and etag.
        if (current instanceof Experiment) {
            connection.trackEventAsync(current, syncRecord.getUrlHash(), syncRecord.getEtag(), true);
        }
        syncClient.record(strings[14], getTimestamp(), syncId);
    }

    public void onFetchedMap(Map<Object, Object> fetchedExperiment) {
        Experiment experiment;
        // A null map means nothing was fetched, so the manager falls back to the default source.
        if (fetchedExperiment == null) {
            revertToDefault();
            return;
        }
        experiment = null;
        try {
            experiment = Experiment.fromJson(JsonUtil.toJsonObject(fetchedExperiment), sdkContext);
        } catch (JSONException e) {
            ApptimizeLogger.warningTaggedThrowable(logTag, strings[13], e);
            sdkContext.getDiagnostics().report(DiagnosticEvent.ERROR, e);
        }
        // When parsing fails, no source switch happens.
        if (experiment != null) {
            onNewConfig(experiment);
        }
    }

    synchronized void enqueueOrSend(final Experiment experiment,
                                    final String urlHash,
                                    final String etag,
                                    final boolean overwriteOK,
                                    final ResultsV3 results,
                                    final Set<Long> pending,
                                    final EvalContext context) {
        SyncRecord initialRecord = activeSource.getRecord();
        SyncRecord newRecord = new SyncRecord(appId, urlHash, etag, sdkContext.getScheduler().now(), experiment, pending);
        // When overwriteOK is false and isNewer is false, the record is only replaced, with no
        // listeners and no processing. For example, the same version, URL hash and identity with
        // an Experiment already stored gives this path.
        if (!overwriteOK && !isNewer(initialRecord, newRecord)) {
            activeSource.setRecord(newRecord);
            return;
        }
        // All other cases go through the listener chain with a ProcessExperimentTask carrying the
        // new record.
        dispatchWithListeners(experiment, new ProcessExperimentTask(this, experiment.getVersion(), newRecord, experiment, results, pending, context));
    }

    /**
     * Inverse of fromSerializableMap: each value goes through toJson and then into a plain map
     * under the same key, in the form saveState records.
     */
    private static Map<String, Map<Object, Object>> toSerializableMap(Map<String, ExperimentValue> proposedExperiments) {
        Map<String, Map<Object, Object>> map = new HashMap<>();
        for (Map.Entry<String, ExperimentValue> entry : proposedExperiments.entrySet()) {
            map.put(entry.getKey(), JsonUtil.toMap(entry.getValue().toJson()));
        }
        return map;
    }

    private Map<String, ExperimentValue> fromSerializableMap(Map<String, Map<Object, Object>> serialized) throws JSONException {
        Map<String, ExperimentValue> map = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : serialized.entrySet()) {
            ExperimentValue value;
            try {
                // A parsed value that is not an ExperimentValue becomes a JSONException, so the
                // caller's JSON handler covers it; one bad entry aborts the whole map.
                value = (ExperimentValue) Debug.fromJson(JsonUtil.toJsonObject(entry.getValue()), sdkContext);
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
            map.put(entry.getKey(), value);
        }
        return map;
    }

    /**
     * Its private signature (Map, Map, Map, Map, Set, Set, List) is the one the constructor
     * registers by reflection. It takes the same shape of data that saveState passes to
     * syncClient.record, and rebuilds the state from it.
     */
    private synchronized void restoreState(Map<Object, Object> syncRecord,
                                           Map<String, Map<Object, Object>> proposedExperiments,
                                           Map<String, Map<Object, Object>> overriddenExperiments,
                                           Map<String, Long> experimentIds,
                                           Set<Long> enrolledIds,
                                           Set<String> keys,
                                           List<Object> remoteBundles) {
        try {
            currentState = new SyncState(SyncRecord.fromJson(JsonUtil.toJsonObject(syncRecord), sdkContext),
                    fromSerializableMap(proposedExperiments),
                    fromSerializableMap(overriddenExperiments),
                    experimentIds,
                    enrolledIds,
                    keys,
                    UpdateBundle.fromJsonArray(JsonUtil.toJsonArray(remoteBundles)));
        } catch (JSONException e) {
            // On either failure currentState keeps its previous value.
            ApptimizeLogger.warningTaggedThrowable(logTag, strings[3], e);
            sdkContext.getDiagnostics().report(DiagnosticEvent.ERROR, e);
        } catch (ApptimizeException e) {
            ApptimizeLogger.warningTaggedThrowable(logTag, strings[2], e);
            sdkContext.getDiagnostics().report(DiagnosticEvent.ERROR, e);
        }
    }

    private synchronized void saveState(SyncRecord syncRecord,
                                        Map<String,ExperimentValue> app,
                                        Map<String,ExperimentValue> local_app,
                                        Map<String,Long> aliasMap,
                                        Set<Long> pendingAliases,
                                        Set<String> experimentAliases,
                                        List<UpdateBundle> remoteBundles) {
        // currentState is assigned before the record call, so the getTimestamp argument already
        // reflects the new state.
        currentState = new SyncState(syncRecord, app, local_app, aliasMap, pendingAliases, experimentAliases, remoteBundles);
        try {
            syncClient.record(strings[1],
                    getTimestamp(),
                    JsonUtil.toMap(syncRecord.toJson()),
                    toSerializableMap(app),
                    toSerializableMap(local_app),
                    aliasMap,
                    pendingAliases,
                    experimentAliases,
                    JsonUtil.toList(UpdateBundle.toJsonArray(remoteBundles)));
        } catch (JSONException e) {
            ApptimizeLogger.warningTaggedThrowable(logTag, strings[0], e);
            sdkContext.getDiagnostics().report(DiagnosticEvent.ERROR, e);
        }
    }

    private synchronized void processResult(Experiment proposedExperiment,
                                            ResultsV3 results,
                                            SyncRecord recordIfSuccessful,
                                            Set<Long> pending,
                                            EvalContext context) {
        // Process experiments
        List<Object> remoteBundles = new ArrayList<>(results.getCustomizations());
        Map<Long, AssetData> syncs = results.getAssetParameters();

        // The allocations are tracked before the context is built, so the assignments read on the
        // next line include them.
        assignmentTracker.track(proposedExperiment.getAllocations(), context);

        // Tracked assignments are used only when pending is empty; with pending IDs, the context
        // carries an empty assignment map.
        context = context.withAssignments(pending.isEmpty() ? assignmentTracker.getAssignments() : Collections.<Long, Long>emptyMap())
                .withScope(scopeProvider.getScope())
                .withVersion(proposedExperiment.getVersion())
                .withMetadata(proposedExperiment);

        Map<String, ExperimentValue> mapping = new HashMap<>();
        Map<String, ExperimentValue> local_mapping = new HashMap<>();
        Map<String, Long> aliases = new HashMap<>();
        Map<Long, AssetData> chosen = new HashMap<>();
        Set<Long> pendingAliases = new HashSet<>();
        Set<String> existingI18nKeys = new HashSet<>();
        List<UpdateBundle> localBundles = new ArrayList<>();
        MetricsBuilder metrics = MetricsBuilder.create();
        // True when any top-level condition is false or evaluates to null; a null condition list
        // counts as matching.
        boolean conflict = !allMatch(proposedExperiment.getConditions(), context);

        // Apply local override first.
        if (pending.isEmpty()) {
            // Overrides run only without pending IDs, and before the snapshot, so their aliases
            // and bundles come first in the shared collections.
            buildOverrides(proposedExperiment, local_mapping, aliases, localBundles, context, sdkContext);
        }

        // Keys are collected with the same pending set and context that the snapshot uses.
        Set<String> i18nKeys = collectKeys(proposedExperiment, pending, context);
        // buildSnapshot receives pendingAliases in its pending position and this method's pending
        // set as onlyTags, the set its IdFilter is built from.
        buildSnapshot(proposedExperiment, syncs, chosen, mapping, pendingAliases, aliases, localBundles, metrics,
                pending, context, appKey, sdkContext);

        for (ConditionalBundle remoteBundle : proposedExperiment.getConditionalBundles()) {
            // A bundle is included when any of its any-conditions holds, or when all its
            // all-conditions hold and there is no top-level conflict. A null all-conditions list
            // counts as true.
            if (anyMatch(remoteBundle.getAnyConditions(), context) || (allMatch(remoteBundle.getAllConditions(), context) && !conflict)) {
                localBundles.add(remoteBundle.getBundle());
            }
        }

        // Asset parameters not chosen during the snapshot are added to the customizations already
        // in remoteBundles.
        for (Map.Entry<Long, AssetData> entry : syncs.entrySet()) {
            if (!chosen.containsKey(entry.getKey())) {
                remoteBundles.add(entry.getValue());
            }
        }

        metricsSink.record(metrics.build());
        // The state is saved before observers are notified, so the getTimestamp in notifyObservers
        // covers the new state.
        saveState(recordIfSuccessful, mapping, local_mapping, aliases, pendingAliases, i18nKeys, localBundles);
        notifyObservers(new ResultsV3(chosen, remoteBundles, -1L));
        ApptimizeLogger.verboseTagged(logTag, strings[16] + i18nKeys);
        ApptimizeLogger.infoTagged(logTag, strings[15]);
    }

    /**
     * Null results count as false; an empty list gives false.
     */
    private static boolean anyMatch(List<Condition> conditions, EvalContext context) {
        for (Condition condition : conditions) {
            Boolean result = condition.evaluate(context);
            if (result != null && result) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list or an empty list gives true, while a single null result gives false. For
     * example, results [true, null] return false.
     */
    private static boolean allMatch(List<Condition> conditions, EvalContext context) {
        if (conditions == null) {
            return true;
        } else {
            for (Condition condition : conditions) {
                Boolean result = condition.evaluate(context);
                if (result == null || !result) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Set<String> collectKeys(Experiment proposedExperiment, Set<Long> pending, EvalContext context) {
        // Collect the keys defined in the current experiment.
        KeyCollector keyCollector = new KeyCollector();
        // The same IdFilter and ContextFilter objects are given to the collector and added to the
        // visitor, so both work from one pair of filters.
        IdFilter tagFilter = new IdFilter(pending);
        KeyCollector.setIds(keyCollector, tagFilter);
        ContextFilter variableFilter = new ContextFilter(context);
        KeyCollector.setContext(keyCollector, variableFilter);

        KeyCollectingVisitor collectVisitor = new KeyCollectingVisitor(keyCollector);
        collectVisitor.addFilter(tagFilter);
        collectVisitor.addFilter(variableFilter);

        proposedExperiment.accept(collectVisitor);
        return KeyCollector.getKeys(keyCollector);
    }

    private static void buildSnapshot(Experiment proposedExperiment,
                                      Map<Long, AssetData> syncs,
                                      Map<Long, AssetData> chosenAudiences,
                                      Map<String, ExperimentValue> values,
                                      Set<Long> pending,
                                      Map<String, Long> aliases,
                                      List<UpdateBundle> matchedUpdates,
                                      MetricsBuilder metrics,
                                      Set<Long> onlyTags,
                                      EvalContext context,
                                      String appKey,
                                      Config sdkContext) {
        // Update our variables with the latest experiment state.
        SnapshotCollector collector = new SnapshotCollector(syncs, chosenAudiences, pending, values, aliases, matchedUpdates, sdkContext);
        // The StateSaver is first in the composite, paired with a composite of the snapshot
        // collector and the metrics visitor.
        StateSaver stateSaver = new StateSaver(null);
        MetricsVisitor audienceKeyCollector = new MetricsVisitor(metrics);
        CompositeVisitor twoSteps = new CompositeVisitor(stateSaver, new CompositeVisitor(collector, audienceKeyCollector));

        ContextFilter variables = new ContextFilter(context);
        ParentFilter tags = new ParentFilter();
        CombinedFilter tagVariableFilter = new CombinedFilter();
        IdFilter tagFilter = new IdFilter(onlyTags);
        RouteFilter routes = new RouteFilter();

        SnapshotVisitor snapshotVisitor = new SnapshotVisitor(appKey, twoSteps);
        snapshotVisitor.addFilter(variables);
        snapshotVisitor.addFilter(tagFilter);
        snapshotVisitor.addFilter(tags);
        snapshotVisitor.addFilter(tagVariableFilter);
        snapshotVisitor.addFilter(routes);

        // The setters below link the filters and helpers to each other and must all run before
        // accept on the last line. ParentFilter is given the snapshot visitor itself.
        CombinedFilter.setParent(tagVariableFilter, tags);
        CombinedFilter.setContext(tagVariableFilter, variables);
        CombinedFilter.setIds(tagVariableFilter, tagFilter);
        ParentFilter.setWalk(tags, snapshotVisitor);
        StateSaver.setContextFilter(stateSaver, variables);
        StateSaver.setIdFilter(stateSaver, tagFilter);
        StateSaver.setCombinedFilter(stateSaver, tagVariableFilter);
        MetricsVisitor.setInEffect(audienceKeyCollector, tagVariableFilter);
        SnapshotCollector.setRoute(collector, routes);
        SnapshotCollector.setInEffect(collector, tagVariableFilter);

        // The experiment is walked once here; the shared collections passed in are filled as a
        // side effect.
        proposedExperiment.accept(snapshotVisitor);
    }

    /**
     * Collects local override values, aliases and bundles from the experiment.
     */
    private static void buildOverrides(Experiment proposedExperiment,
                                       Map<String, ExperimentValue> local_mapping,
                                       Map<String, Long> aliases,
                                       List<UpdateBundle> matchedUpdates,
                                       EvalContext context,
                                       Config sdkContext) {
        // Writes into the caller's local_mapping, aliases and matchedUpdates lists.
        OverrideCollector local = new OverrideCollector(local_mapping, aliases, matchedUpdates, sdkContext);
        OverrideEvaluator evaluator = new OverrideEvaluator();
        // The evaluator is set on the collector and also added as a visitor filter, so one
        // instance serves both.
        OverrideCollector.setEvaluator(local, evaluator);

        ContextFilter variables = new ContextFilter(context);
        OverrideCollector.setContext(local, variables);

        proposedExperiment.accept(new OverrideVisitor(local).addFilter(variables).addFilter(evaluator));
    }

    /**
     * Determines whether {@code proposed} has to go through the listeners instead of only
     * replacing the stored record.
     *
     * @param current    The record currently held, may be null.
     * @param proposed   The new record.
     * @return True, if there is no current record, the proposed one has a higher version, the current
     *         content is not an experiment, or variant name or identity differ.
     */
    private static boolean isNewer(final SyncRecord current, final SyncRecord proposed) {
        // without a current record anything counts as newer
        if (current == null) {
            return true;
        }
        // The current record is null-checked above, but proposed is not checked. Same version with
        // URL hashes a and b gives true; matching version, hash and identity with Experiment
        // content gives false.
        return proposed.getContent().getVersion() > current.getContent().getVersion() ||
                !(current.getContent() instanceof Experiment) ||
                !proposed.getUrlHash().equals(current.getUrlHash()) ||
                !proposed.getIdentity().equals(current.getIdentity());
    }

    /**
     * Holds the monitor, although the copy-on-write list would allow adding without it.
     */
    public synchronized void addObserver(ResultsListener observer) {
        observers.add(observer);
    }

    /**
     * Built in the constructor by HandlerBuilder with three reflected methods; state changes are
     * recorded through it with getTimestamp as the second argument.
     */
    private Timer syncClient;

    private synchronized void notifyObservers(ResultsV3 results) {
        // Results are posted to the scheduler's DEFAULT queue rather than passed to observers on
        // this thread.
        sdkContext.getScheduler().post(SchedulerHolder.DEFAULT, new ResultsDispatchTask(this, results));
        syncClient.record(strings[4], getTimestamp());
    }

    /**
     * Private and without parameters, which matches the constructor's second reflected
     * registration.
     */
    private synchronized void registerListener() {
        sdkContext.getScheduler().post(SchedulerHolder.DEFAULT,
                new ListenerRegistrationTask(this));
    }

    public ExperimentSyncManager(StateHolder emptyConfig,
                                 DataStore snapshotSource,
                                 DataStore dispatchHandler,
                                 List<BitmapSink> listeners,
                                 Connection connection,
                                 MetricsSink metricsSink,
                                 FeatureFlags assignmentTracker,
                                 String appKey,
                                 String appId,
                                 Config sdkContext,
                                 ScopeProvider scopeProvider) {
        // Both fields start at emptyConfig, so hasPendingSource is false unless the pending store
        // already has a record.
        this.activeSource = emptyConfig;
        this.defaultSource = emptyConfig;
        this.snapshotSource = snapshotSource;
        this.listeners = listeners;
        this.connection = connection;
        this.metricsSink = metricsSink;
        this.assignmentTracker = assignmentTracker;
        this.appKey = appKey;
        this.appId = appId;
        this.sdkContext = sdkContext;
        this.scopeProvider = scopeProvider;

        ApptimizeLogger.info(logTag, strings[10]);
        pendingSource = new StateHolder(dispatchHandler, sdkContext, true);
        // A record already held in dispatchHandler makes the pending source active from the start,
        // refreshed right away.
        if (pendingSource.getRecord() != null) {
            activeSource = pendingSource;
            pendingSource.refresh();
        }

        // Registers the methods the sync client calls by reflection.
        try {
            // Three lookups: the seven-parameter private method is restoreState, the private
            // no-argument one is registerListener, and the non-private single-Map one is
            // onFetchedMap. Each signature matches exactly one method of this class.
            syncClient = new HandlerBuilder(this)
                    .registerMethod(strings[11],
                            declaredMethod(true, Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .registerMethod(strings[8], declaredMethod(true))
                    .registerMethod(strings[9], declaredMethod(false, Map.class))
                    .build(sdkContext.getSyncSettings());
        } catch (NoSuchMethodException e) {
            // A lookup failure is logged as an error; the constructor still completes.
            ApptimizeLogger.errorTaggedThrowable(logTag, strings[12], e);
        }
    }

    /**
     * Finds the instance method returning void that takes exactly the given parameter types, private or not.
     */
    private static Method declaredMethod(boolean isPrivate, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Returns the first match in getDeclaredMethods order, which is not specified, so each
        // signature must stay unique among the non-static void methods.
        for (Method method : ExperimentSyncManager.class.getDeclaredMethods()) {
            int modifiers = method.getModifiers();
            if (!Modifier.isStatic(modifiers) && Modifier.isPrivate(modifiers) == isPrivate && method.getReturnType() == void.class
                    && Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                return method;
            }
        }
        throw new NoSuchMethodException();
    }

    /**
     * @return Whether the active source is another one than the default source.
     */
    final synchronized boolean hasPendingSource() {
        // Compares by reference, not equals, because the constructor may set both fields to the
        // same holder.
        return activeSource != defaultSource;
    }

    /**
     * @return The record held by the active source.
     */
    public synchronized SyncRecord getCurrentRecord() {
        SyncRecord syncRecord;
        syncRecord = activeSource.getRecord();
        return syncRecord;
    }

    /**
     * @return The current experiment ID set.
     */
    public synchronized Set<Long> getExperimentIds() {
        // An empty set is returned when no state has been built yet.
        return currentState != null ? currentState.getEnrolledIds() : Collections.<Long>emptySet();
    }

    public synchronized SyncState getState() {
        return currentState;
    }

    /**
     * Package-visible static bridge to the private applyIfNewer, for classes that hold a manager
     * reference; the raw Set is passed on unchecked.
     */
    static void applyIfNewer(ExperimentSyncManager manager, Experiment proposed, ResultsV3 results, SyncRecord initialRecord, Set pending, EvalContext context) {
        manager.applyIfNewer(proposed, results, initialRecord, pending, context);
    }

    /**
     * Static bridge that exposes the private createRunnable to other classes in the package.
     */
    static Runnable createListenerRunnable(Experiment experiment, LinkedNode listeners, Runnable handler) {
        return createRunnable(experiment, listeners, handler);
    }

    /**
     * Static bridge to the private processResult; the raw Set is passed on unchecked.
     */
    static void processResult(ExperimentSyncManager manager, Experiment experiment, ResultsV3 results, SyncRecord record, Set pending, EvalContext context) {
        manager.processResult(experiment, results, record, pending, context);
    }
}
