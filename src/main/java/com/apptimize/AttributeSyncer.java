/*
 * Persists a list of typed attribute entries to the DataStore's key-value storage, where each
 * entry pairs a ValueParser with an ApiRequest. loadAttributes first reads every entry's stored
 * string by request name through one cursor. It then parses each string with the entry's parser
 * and hands the result, or null, to the request. saveAttributes turns each request's value into a
 * string under the listener's lock, writes non-null values and removes null ones in one committed
 * batch, then calls listener.flush. After stop, load and save return at once, and only entries
 * registered before a load take part in it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  AttributeSyncer {
    private final String tag = AttributeSyncer.class.getSimpleName();
    private final TaskScheduler scheduler;
    private final BitmapListener listener;
    private final DataStore database;
    Config settings;

    /**
     * Registration order is the order in which entries are read, parsed and saved.
     */
    private List<AttributeEntry<?>> attributes = new ArrayList<AttributeEntry<?>>();

    public static ValueParser<JSONObject> jsonAttribute;
    public static ValueParser<JSONArray> jsonArrayAttribute;
    public static ValueParser<Long> longAttribute;
    /**
     * Set only by stop and never cleared. It is checked at the start of loadAttributes and
     * saveAttributes.
     */
    private boolean stopped = false;
    private static final String[] strings;
    static {
        // Builds the strings table once at class load by transforming each entry character by
        // character and interning the result.
        final String[] encoded = { "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int ii = 0; ii < encoded.length; ++ii) {
            char[] array = encoded[ii].toCharArray();
            for (int cursor = 0; cursor < array.length; ++cursor) {
                array[cursor] ^= (cursor % 5 == 0 ? 0x32 : cursor % 5 == 1 ? 0x62 : cursor % 5 == 2 ? 0x58 : cursor % 5 == 3 ? 0x29 : 0x4f);
            }
            decoded[ii] = new String(array).intern();
        }
        strings = decoded;
        // Shared parser instances are created after the strings table. For example,
        // ApptimizeSession2 registers its SyncRequest with jsonAttribute.
        jsonAttribute = new JsonObjectParser();
        AttributeSyncer.jsonArrayAttribute = new JsonArrayParser();
        AttributeSyncer.longAttribute = new LongParser();
    }

    public AttributeSyncer(BitmapListener listener, DataStore database, Config settings) {
        this.listener = listener;
        this.database = database;
        this.settings = settings;
        // The scheduler comes from the config's factory, so settings must already be assigned when
        // this line runs.
        this.scheduler = this.settings.getSchedulerFactory().schedule(new SyncTask(this));
    }

    public <T> void registerAttribute(ValueParser<T> attr, ApiRequest<T> api) {
        // Duplicates are not checked, so registering the same request twice makes two entries that
        // are each loaded and saved.
        final AttributeEntry<T> record = new AttributeEntry<T>();
        AttributeEntry.setAttribute(record, attr);
        AttributeEntry.setRequest(record, api);
        this.attributes.add(record);
    }

    public void loadAttributes() {
        boolean flag = Unsafe.enabled;
        if (this.stopped) {
            return;
        }

        final Map<String,String> results = new HashMap<String, String>();
        // All reads share one cursor. It is flushed after the loop and cleared in finally, even
        // when a read throws.
        final StorageCursor uncommitted = this.database.getStorage().openCursor();
        try {
            for (AttributeEntry<?> entry : this.attributes) {
                final String encoded = uncommitted.getValue(AttributeEntry.getRequest(entry).getName());
                // Results are keyed by request name, so entries that share a name share one stored
                // value.
                results.put(AttributeEntry.getRequest(entry).getName(), encoded);
                if (flag) {
                    break;
                }

            }
            uncommitted.flush();
        }
        finally {
            uncommitted.clear();
        }

        // Parsing and set calls run after the cursor has been cleared, so parser or request code
        // never runs while the storage cursor is open.
        for (AttributeEntry<?> entry : this.attributes) {
            this.applyAttribute(results.get(AttributeEntry.getRequest(entry).getName()), entry);
            if (flag) break;

        }
    }

    private <T> void applyAttribute(String string, AttributeEntry<T> entry) {
        try {
            T result = null;
            // A null stored string skips parsing, and null is passed to set.
            if (string != null) {
                result = AttributeEntry.<T>getAttribute(entry).parse(string);
            }
            AttributeEntry.<T>getRequest(entry).set(result);
        }
        catch (JSONException e) {
            ApptimizeLogger.warningThrowable(this.tag, strings[0] + AttributeEntry.<T>getRequest(entry).getName(), e);
        }
        catch (NumberFormatException e) {
            ApptimizeLogger.warningThrowable(this.tag, strings[1] + AttributeEntry.<T>getRequest(entry).getName(), e);
        }
    }

    final void saveAttributes() {
        boolean flag = Unsafe.enabled;
        if (this.stopped) return;

        final EventSource syncSettings = this.settings.getSyncSettings();
        // With sync disabled, nothing is serialized or written and listener.flush is not called.
        if (syncSettings.isEnabled()) {
            final Map<String,String> serialized = new HashMap<String, String>();
            // When the listener is an ApptimizeSession2, this shares the monitor of its
            // synchronized methods, so every value is read from one consistent attribute state.
            synchronized(this.listener) {
                for (AttributeEntry<?> entry : this.attributes) {
                    // Transient requests are recorded as null so that the write phase below
                    // removes their stored key.
                    if (AttributeEntry.getRequest(entry).isTransient()) {
                        serialized.put(AttributeEntry.getRequest(entry).getName(), null);
                        if (!flag) continue;

                    }
                    try {
                        final Object value = AttributeEntry.getRequest(entry).get();
                        // A null value also becomes a removal. Otherwise the value's toString is
                        // saved, for example a JSONObject's JSON text.
                        if (value == null) {
                            serialized.put(AttributeEntry.getRequest(entry).getName(), null);
                            if (!flag) continue;

                        }
                        serialized.put(AttributeEntry.getRequest(entry).getName(), value.toString());
                    }
                    catch (JSONException error) {
                        ApptimizeLogger.warningThrowable(this.tag, strings[2] + AttributeEntry.getRequest(entry).getName(), error);
                        this.settings.getDispatcher().post(DiagnosticEvent.ATTRIBUTE_SAVE_FAILED, new SaveFailureTask(this, entry, error));
                    }
                    if (flag) break;
                }
            }

            // All puts and removes go into one batch that is committed together. close runs in
            // finally even if commit or flush throws.
            final StorageBatch batch = this.database.getStorage().openBatch();
            try {
                for (Map.Entry<String, String> entry : serialized.entrySet()) {
                    if (entry.getValue() != null) {
                        batch.put(entry.getKey(), entry.getValue());
                        if (!flag) continue;

                    }
                    batch.remove(entry.getKey());
                    if (flag) break;

                }
                batch.commit();
                // Reached only after commit returns normally.
                this.listener.flush();
            }
            finally {
                batch.close();
            }
        }
    }

    /**
     * Removes one key in its own committed batch when sync is enabled. Unlike saveAttributes, it
     * ignores stopped and does not flush the listener.
     */
    public void deleteAttribute(String key) {
        final EventSource syncSettings = this.settings.getSyncSettings();
        if (syncSettings.isEnabled()) {
            final StorageBatch batch = this.database.getStorage().openBatch();
            try {
                batch.remove(key);
                batch.commit();
            }
            finally {
                batch.close();
            }
        }
    }

    public void scheduleSaveAfter(long millisec) {
        final EventSource syncSettings = this.settings.getSyncSettings();
        if (syncSettings.isEnabled()) {
            // This is a no-op when sync is disabled.
            this.scheduler.scheduleAfter(millisec);
        }
    }

    public void scheduleSave() {
        // Default delay of 2000 ms.
        this.scheduleSaveAfter(2000);
    }

    public void stop(){
        // Affects only later load and save calls. The scheduler is left untouched.
        this.stopped = true;
    }
}
