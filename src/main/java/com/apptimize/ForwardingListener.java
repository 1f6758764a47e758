/*
 * Forwards each event, error, result batch and snapshot batch to the dispatcher, and tags every
 * call with the inherited userId field. The same dispatcher is also passed to the superclass
 * constructor.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class ForwardingListener extends ListenerBase implements EventBatch {
    final EventDispatcher eventDispatcher;

    public ForwardingListener(EventDispatcher eventDispatcher) {
        super(eventDispatcher);
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public void onEvent(String key, String value) {
        eventDispatcher.onEvent(userId, key, value);
    }

    @Override
    public void onError(String error) {
        eventDispatcher.onError(userId, error);
    }

    @Override
    public void onResults(List<SyncResponse> newResults) {
        eventDispatcher.onResults(userId, newResults);
    }

    @Override
    public void onSnapshots(List<JSONObject> snapshots) {
        eventDispatcher.onSnapshots(userId, snapshots);
    }
}
