/*
 * Converts a stored configuration object to a map through JsonUtil.toMap; an empty object throws
 * SdkException instead of giving an empty map.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reads a stored app configuration into its map of settings.
 */
final class ConfigJson {
    private ConfigJson() {
    }

    static Map<Object, Object> parse(JSONObject json) throws SdkException {
        if (json.length() == 0) {
            throw new SdkException("");
        }
        return JsonUtil.toMap(json);
    }
}
