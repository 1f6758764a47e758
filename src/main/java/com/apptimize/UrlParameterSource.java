/*
 * Supplies a value for one key by reading it from a URL's query parameters. The key is first
 * mapped through the metadata's parameter table. ParameterResolver.parameterName turns that value,
 * the context's URL and its encoding into the query parameter name, and that name is then looked
 * up.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

class UrlParameterSource extends Provider {
    private String key;
    private static final String[] strings = new String[] {
        decode(""),
        decode(""),
        decode("")
    };

    public UrlParameterSource(String key) {
        this.key = key;
    }

    /**
     * Returns null when the context has no URL parameters or the map is empty. A
     * MalformedURLException or UnsupportedEncodingException is logged with its own message and
     * also yields null. A name with no match also yields null, from the map lookup.
     */
    @Override
    public Object resolve(EvalContext context) {
        try {
            if ((context.getUrlParameters() == null) || (context.getUrlParameters().isEmpty())) {
                return null;
            }

            String urlParameterName =
                    ParameterResolver.parameterName((String) context.getMetadata().getParameters().get(key), context.getUrl(), context.getEncoding());
            return context.getUrlParameters().get(urlParameterName);
        } catch (MalformedURLException ex) {
            ApptimizeLogger.warningThrowable(ParameterResolver.TAG, strings[1], ex);
            return null;
        } catch (UnsupportedEncodingException ex) {
            ApptimizeLogger.warningThrowable(ParameterResolver.TAG, strings[0], ex);
            return null;
        }
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        // The key is written under strings[2] only when it is non-null and not empty. Otherwise
        // the JSON object is left untouched.
        if (key != null && key.compareTo("") != 0) {
            json.put(strings[2], key);
        }
    }

    @Override
    public void logMissing() {
    }

    // Reverses the XOR encoding of string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 75;
                    break;
                case 1:
                    mask = 47;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 89;
                    break;
                default:
                    mask = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
