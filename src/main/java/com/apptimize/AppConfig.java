/*
 * Holds the experiment set that create builds from a settings map, exposed as an untyped Object
 * for callers to cast. A JSONException while building it is rethrown as SdkException with the same
 * message.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;

/** The stored app configuration: its content, the set of configured entries. */
final class AppConfig {
    private final Object content;

    private AppConfig(Object content) {
        this.content = content;
    }

    static AppConfig create(Map<Object, Object> settings, Config config) throws SdkException {
        try {
            return new AppConfig(ExperimentSet.fromMap(settings));
        } catch (JSONException e) {
            throw new SdkException(e.getMessage());
        }
    }

    Object getContent() {
        return content;
    }
}
