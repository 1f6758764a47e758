/*
 * Request handler whose set turns a JSON response into an AppConfig and stores it on the owning
 * ConfigManager, using the Config it was built with. get returns null and isTransient returns
 * true.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonConfigCallback extends ApiRequest<JSONObject>
{
    final ConfigManager owner;
    final Config env;
    private static final String[] sz;

    static {
        // strings are stored XOR-masked with a repeating five-value key
        final String[] masked = { "", "" };
        final int[] key = { 76, 96, 91, 32, 47 };
        sz = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            final char[] chars = masked[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            sz[i] = new String(chars).intern();
        }
    }

    JsonConfigCallback(ConfigManager owner, Config env) {
        this.owner = owner;
        this.env = env;
    }

    @Override public boolean isTransient() {
        return true;
    }

    @Override public String getName() {
        return sz[1];
    }

    @Override
    public JSONObject get() {
        return null;
    }

    @Override public void set(final JSONObject response)
    {
        // A null response is ignored, so the owner keeps its previous config.
        if (response != null) {
            try
            {
                // The assignment happens only after parsing and creation both succeed. On an
                // SdkException the old config stays in place and a warning is logged under the
                // manager's tag.
                owner.config = AppConfig.create(ConfigJson.parse(response), env);
            }
            catch (final SdkException e)
            {
                ApptimizeLogger.warningThrowable(ConfigManager.logTag, sz[0], e);
            }
        }
    }
}
