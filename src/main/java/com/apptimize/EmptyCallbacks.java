package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * No-op storage cursor
 */
public class EmptyCallbacks implements StorageCursor {
    final EventDispatcher eventDispatcher;

    /**
     * Create new no-op cursor for the given dispatcher.
     *
     * @param eventDispatcher owning event dispatcher
     */
    public EmptyCallbacks(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    @Override
	public void clear() {
        // no-op
    }

    @Override
	public String getValue(String key) {
        return null;
    }

    @Override
	public void flush() {
        // no-op
    }

    @Override
	public List<JSONObject> getEntries() {
        return new ArrayList<JSONObject>();
    }

    @Override
	public int size() {
        return 0;
    }

    @Override
	public JSONObject peek() {
        return null;
    }
}
