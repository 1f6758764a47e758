/*
 * Abstract base for variant values with static helpers: fromJson delegates to ExperimentValue,
 * describe quotes names for log lines, and buildKey joins the parts of a key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the values an experiment variant carries (ExperimentValue and its siblings), with the
 * static helpers for their keys and their log form.
 */
abstract class Debug {
    static boolean debug;
    static boolean enabled;

    /** Reads a value written by toJson(); the concrete kind is chosen by ExperimentValue. */
    static Debug fromJson(JSONObject json, Config config) throws JSONException {
        return ExperimentValue.fromJson(json, config);
    }

    /** @return the name as it is shown in log lines */
    static String describe(String name) {
        // Example: describe("x") gives 'x', wrapped in single quotes.
        return "'" + name + "'";
    }

    /** @return the key of a value: the non-null parts joined with '.' */
    static String buildKey(String prefix, String group, String name) {
        // Null parts are dropped rather than printed, so buildKey(null, "g", "n") gives "g.n".
        List<String> parts = new ArrayList<String>();
        for (String part : new String[] { prefix, group, name }) {
            if (part != null) {
                parts.add(part);
            }
        }
        return String.join(".", parts);
    }
}
