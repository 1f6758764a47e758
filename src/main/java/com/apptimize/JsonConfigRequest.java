/*
 * Connects a config fetcher to the API request base class. get serialises the fetcher's current
 * participations to JSON, and set replaces them with the result of ConfigParser.parse on the
 * response. A null response is logged first. After that it is either dropped or still passed to
 * the parser, depending on ControlFlags.enabled. getName returns one entry of the static message
 * table.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose JSON response is parsed into the fetcher's config.
 */
class JsonConfigRequest extends ApiRequest<JSONObject>
{
    final ConfigFetcher fetcher;

    JsonConfigRequest(final ConfigFetcher fetcher)
    {
        super();
        this.fetcher = fetcher;
    }

    @Override
    public String getName()
    {
        return messages[1];
    }

    @Override
    public JSONObject get() throws JSONException
    {
        return this.fetcher.participations.toJson();
    }

    @Override
    public void set(final JSONObject response)
    {
        // When ControlFlags.enabled is true, a null response is logged and then still reaches
        // ConfigParser.parse, whose result replaces the participations.
        if (response == null) {
            ApptimizeLogger.info(ConfigFetcher.TAG, messages[0]);
            if (!ControlFlags.enabled) {
                return;
            }
        }
        this.fetcher.participations = ConfigParser.parse(response);
    }

    // Strings are stored XOR-encoded and decoded on class load.
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Built during class initialisation, so every entry is decoded once before any instance reads
     * it; index 0 is the null-response log text and index 1 the request name.
     */
    private static final String[] messages = {
            decode(""),
            decode("")
    };
}
