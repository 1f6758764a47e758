/*
 * Holds the current attribute map, from string keys to sets of strings, as an unmodifiable
 * snapshot and serves it as a BitmapListener. The constructor sets up an AttributeSyncer for
 * persistence and registers a JSON-parsed attribute backed by a SyncRequest. It then builds a
 * Timer bound to a Map-taking method of this class and finally calls refresh to load the stored
 * attributes. Mutators copy the map, change the copy and publish it through storeAttributes, which
 * records the snapshot with its checksum on the timer. getTimestamp is that checksum, and flush
 * hands it to the timer.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ApptimizeSession2 implements BitmapListener {

    static final String TAG;

    private final Config settings;

    private final FetchManager fetchManager;

    private Timer timer;

    private final AttributeSyncer syncer;

    final ListenerRegistry callbacks;

    ContextProvider contextProvider;

    /**
     * Within this class only storeAttributes reassigns this, always with an unmodifiable copy, so
     * a map returned by getAttributes never changes under the caller.
     */
    Map<String,Set<String>> attributes = Collections.<String,Set<String>>emptyMap();

    final ExecutorService executor;

    final UiDispatcher dispatcher;

    private static final String[] strings;

    static {
        // Builds the strings table once at class load by transforming each entry character by
        // character and interning the result. TAG is the simple class name.
        final String[] encoded = { "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; ++index) {
            char[] chars = encoded[index].toCharArray();
            for (int cursor = 0; cursor < chars.length; ++cursor) {
                chars[cursor] ^= (cursor % 5 == 0 ? 0xb : cursor % 5 == 1 ? 0x5e : cursor % 5 == 2 ? 0x5a : cursor % 5 == 3 ? 0x79 : 0x22);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        TAG = ApptimizeSession2.class.getSimpleName();
    }

    public BitmapSink getState() {
        return this.fetchManager;
    }

    public ApptimizeSession2(DataStore store, Config settings, ListenerRegistry eventHub, UiDispatcher dispatcher, ExecutorService executor) {
        // The syncer must exist before registerAttribute below and before the final refresh, which
        // delegates to syncer.loadAttributes.
        this.syncer = new AttributeSyncer(this, store, settings);
        this.callbacks = eventHub;
        this.fetchManager = new FetchManager(this, null);
        this.settings = settings;

        this.executor = executor;
        this.dispatcher = dispatcher;

        // Registering here means the loadAttributes run by refresh at the end of the constructor
        // reads this entry's stored string, parses it as JSON and hands it to the SyncRequest.
        this.syncer.registerAttribute(AttributeSyncer.jsonAttribute, new SyncRequest(this));

        try {
            // Looks up a method of this class that takes a Map and registers it on the builder
            // under a name from the strings table. If the lookup fails, the error is logged and
            // timer stays unassigned.
            this.timer = new HandlerBuilder(this).registerMethod(strings[2], TaskBuilder.findMethod(ApptimizeSession2.class, -1, Map.class)).build(settings.getSyncSettings());
        }
        catch (NoSuchMethodException e) {
            ApptimizeLogger.errorTaggedThrowable(TAG, strings[1], e);
        }

        this.refresh();
    }

    @Override
    public synchronized long getTimestamp() {
        // Computed from the current attribute map. It is synchronized so the checksum matches one
        // consistent snapshot.
        return CryptoUtils.mapChecksum(this.attributes);
    }

    @Override
    public synchronized void refresh() {
        this.syncer.loadAttributes();
    }

    @Override
    public void save() {
        // Does not write immediately. It asks the syncer to schedule a save, which AttributeSyncer
        // delays by 2000 ms and arms only when sync is enabled.
        this.syncer.scheduleSave();
    }

    @Override
    public void flush() {
        // getTimestamp reads the checksum under this object's lock. timer.flush is then called
        // outside that lock.
        this.timer.flush(this.getTimestamp());
    }

    private synchronized void storeAttributes(Map<String,Set<String>> attrs) {
        // The attributes are copied into a fresh HashMap before wrapping, so later changes to the
        // caller's map stay out of the snapshot. The Set values themselves are shared, not copied.
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Set<String>>(attrs));
        // The checksum is taken after the assignment, so it describes the map just published.
        this.timer.record(strings[3], this.getTimestamp(), new Object[]{this.attributes});
    }

    public synchronized void putAttribute(String key, Set<String> tags) {
        // Copy-on-write. For example, with {a=[x]}, putAttribute("b", [y]) publishes {a=[x],
        // b=[y]}. Calling it with an existing key replaces that key's set.
        final Map<String,Set<String>> attrs = new HashMap<String, Set<String>>(this.attributes);
        attrs.put(key, tags);
        this.storeAttributes(attrs);
    }

    private synchronized void retainAttributes(Set<String> keys) {
        final Map<String,Set<String>> attrs = new HashMap<String, Set<String>>(this.attributes);
        // Drops every key not in keys. For example, {a, b, c} retaining {a, z} leaves {a}, and
        // keys that are absent from the map are ignored.
        attrs.keySet().retainAll(keys);
        this.storeAttributes(attrs);
    }

    public synchronized void setContextProvider(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public synchronized Map<String,Set<String>> getAttributes() {
        return this.attributes;
    }

    public SessionHandle createBuilder() {
        return new SessionHandle(this);
    }

    /**
     * Runs experiment.matches with a filter that gathers attribute keys into the collector, then
     * returns those keys. A match is raised as ConditionException. Any throwable, checked or not,
     * leaves this method unchanged via sneakyThrow.
     */
    static Set<String> collectAttributes(Experiment experiment, EvalContext context) {
        try {
            final AttributeCollector attributeCollector = new AttributeCollector(context);

            if (experiment.matches(new CollectorFilter(attributeCollector))) {
                throw new ConditionException(strings[0]);
            }

            return AttributeCollector.keys(attributeCollector);
        }
        catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw statement only satisfies the compiler and
            // never runs.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
