/*
 * Starts the SDK against a local MetadataServer and sets attributes through the facade in the
 * CUSTOM, USER and APPLICATION scopes, then clears USER. It checks the three places the attributes
 * show up: the scope getters, the attributes of an event row found by polling the "events"
 * DataStore, and a KeyStore built on the "state" DataStore.
 */
package com.apptimize;

import static com.apptimize.MetadataFixtures.rows;
import static org.junit.Assert.*;

import android.content.Context;

import com.apptimize.stubs.MetadataServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** From the facade's start: user attributes set, read and cleared in scopes, persisted, attached to records. */
@RunWith(RobolectricTestRunner.class)
public class AttributeScopesTest {

    @Test
    public void attributesInScopes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (MetadataServer server = MetadataServer.start()) {
            server.setMetadata("key7", "{\"version\": 1, \"tests\": []}"); // no upload URL: rows stay
            Apptimize.setup(context, "key7", new ApptimizeOptions().setServerUrl(server.getBaseUrl())
                    .setUpdateMetaDataTimeout(4000L));
            ApptimizeConfig sdk = Apptimize.sdk;

            // putValue takes no scope and lands in CUSTOM, as the getScopeValues check below
            // shows.
            sdk.putValue("plan", "gold");
            sdk.putScopedValue(Scope.USER, "age", 30);
            Map<String, Object> app = new HashMap<>();
            app.put("build", "beta");
            sdk.putScopedValues(Scope.APPLICATION, app);
            assertEquals(Collections.singletonMap("plan", "gold"), sdk.getScopeValues(Scope.CUSTOM));
            assertEquals(Collections.singletonMap("age", 30), sdk.getScopeValues(Scope.USER));
            sdk.clearScope(Scope.USER);
            assertTrue(sdk.getScopeValues(Scope.USER).isEmpty());
            assertEquals(app, sdk.getScopeValues(Scope.APPLICATION));

            sdk.recordEvent("after", EventType.METHOD, new HashMap<String, Object>());
            DataStore log = new DataStore(context, "events");
            JSONObject event = null; // the record carries the attributes set now, cleared scope gone
            // Polls for up to 5 s, sleeping 20 ms between reads, since the row may not be written
            // yet; the inner loop keeps the last row named "after".
            for (long end = System.currentTimeMillis() + 5000; event == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                for (JSONObject row : rows(log)) {
                    event = "after".equals(row.optString("name")) ? row : event;
                }
            }
            log.close();
            assertNotNull(event);
            Map<String, Object> carried = new HashMap<>();
            carried.put("custom.plan", "gold");
            carried.put("application.build", "beta");
            // Keys come back prefixed with their scope name, custom.plan and application.build,
            // with no user.age since USER was cleared before the event was recorded.
            assertEquals(carried, JsonUtil.toMap(event.getJSONObject("attributes")));
            // persisted: a new store on the same context reads them back
            DataStore state = new DataStore(context, "state");
            // The KeyStore reads what the running SDK saved in the "state" store, and the cleared
            // USER scope reads back empty.
            KeyStore restored = new KeyStore(state);
            assertEquals(Collections.singletonMap("plan", "gold"), restored.getAttributesInScope(Scope.CUSTOM));
            assertTrue(restored.getAttributesInScope(Scope.USER).isEmpty());
            state.close();
        }
    }
}
