/*
 * Resolves a condition operand in steps: take the URL template stored under key in the context's
 * metadata, fill it with the context's substitutions and URL parameter, then return whatever the
 * context's values hold under the filled URL. Every missing step (no metadata, no string template,
 * no URL, nothing stored) gives null.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Condition operand: the segment list named by a URL field of the metadata. The URL template is filled
 * from the context; the set fetched from that URL is looked up in the context's values.
 */
final class FieldProvider extends Provider {
    private final String key;

    FieldProvider(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }

    @Override
    public Object resolve(EvalContext context) {
        Experiment metadata = context.getMetadata();
        // Without metadata the operand cannot be resolved and is null.
        if (metadata == null) {
            return null;
        }
        Object template = metadata.getUrlFields().get(key);
        // A missing template or one that is not a string gives null.
        if (!(template instanceof String)) {
            return null;
        }
        String url = Condition.buildUrl((String) template, context.getSubstitutions(), context.getUrlParameter());
        Map<String, Object> values = context.getValues();
        // buildUrl may return null; otherwise the result is whatever is stored under the exact
        // filled URL, or null if nothing is.
        return url == null ? null : values.get(url);
    }

    @Override
    public void writeTo(JSONObject obj) throws JSONException {
        obj.put("", key);
    }

    @Override
    public void logMissing() {
        ApptimizeLogger.verboseTagged(Condition.logTag, key);
    }
}
