/*
 * Starts the SDK with both metadata and dashboard URLs, then drives the dashboard session from the
 * server side. It checks that the socket opens with a GET of /device and that tracked events
 * arrive as frames. A refresh command must be answered with the registered variables, the
 * attribute keys, and an upload of the activity's views and JPEG screenshot. A ping must get a
 * pong, and an unknown command must cause a new handshake. Messages can arrive in any order, so
 * awaitMessage matches them by content.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.apptimize.stubs.DashboardServer;
import com.apptimize.stubs.MetadataServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The live dashboard session, from the facade's start against the dashboard stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void startOpensSessionSendsVariablesAndUploadsScreenOnRefresh() throws Exception {
        ApptimizeLogger.traceEnabled = true; // trace logging changes no command's handling
        try (MetadataServer meta = MetadataServer.start(); DashboardServer dash = new DashboardServer()) {
            meta.setMetadata("t5key", "{\"version\":1,\"tests\":[]}");
            // Created before setup; its name and default "plain" are what the refresh must send.
            ApptimizeVar.createString("t5title", "plain");
            Apptimize.setup(RuntimeEnvironment.getApplication(), "t5key", new ApptimizeOptions()
                    .setServerUrl(meta.getBaseUrl()).setDashboardUrl(dash.url()).setUpdateMetaDataTimeout(3000L));
            // setup() brings the activity to the resumed state, giving a current activity whose
            // views and screenshot can be uploaded.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Apptimize.setUserAttribute("t5attr", "x");

            assertTrue("the start opens the dashboard socket", dash.awaitClient(5000));
            assertTrue(dash.requestLines().get(0).startsWith("GET /device "));
            // tracked events reach the session (the hidden keys collide: a frame holds the event's properties)
            Apptimize.track("a");
            assertNotNull(awaitMessage(dash, "{\"\":{\"\":{}}}"));
            Apptimize.track("b", 2.5);
            assertNotNull(awaitMessage(dash, "{\"\":{\"\":{\"\":2.5}}}"));

            // A command of type "" is the refresh: the registered variables are sent (hidden keys collide as ""),
            // and the resumed activity's views and screenshot are uploaded.
            dash.sendText("{\"\":\"\"}");
            String sent = awaitMessage(dash, "\"name\":\"t5title\"");
            assertNotNull("variables sent", sent);
            // The variables arrive as an array, here holding one object with the type string and
            // the default value.
            JSONObject var = new JSONObject(sent).getJSONArray("").getJSONObject(0);
            assertEquals("string", var.getString("type"));
            assertEquals("plain", var.getString("value"));
            assertNotNull("attribute keys sent", awaitMessage(dash, "t5attr"));

            // Ping is answered with a pong carrying the same payload.
            dash.sendPing("t5");
            assertNotNull(awaitMessage(dash, "pong:t5"));

            // Because awaitMessage first rescans received, an upload that came in while waiting
            // for the pong is still found.
            String upload = awaitMessage(dash, "screenshot");
            assertNotNull("view tree and screenshot uploaded", upload);
            JSONObject body = new JSONObject(upload).getJSONObject("");
            assertEquals(Activity.class.getName(), body.getString("activity"));
            assertTrue(body.getJSONArray("views").length() > 0);
            byte[] jpeg = Base64.decode(body.getJSONObject("screenshot").getString("data"), Base64.DEFAULT);
            // FF D8 are the first two bytes of every JPEG file, so the decoded data is a JPEG
            // image.
            assertEquals(0xFF, jpeg[0] & 0xFF);
            assertEquals(0xD8, jpeg[1] & 0xFF);

            // A command of an unknown type resets the transport: the client connects again.
            assertTrue(dash.awaitClient(5000));
            int before = dash.handshakes();
            dash.sendText("{\"\":\"other\"}");
            long end = System.currentTimeMillis() + 5000;
            // Runs the main looper on each pass so work posted to it is carried out; after 5 s the
            // loop gives up and the assertion fails.
            while (dash.handshakes() == before && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(before + 1, dash.handshakes());
            activity.finish();
        }
    }

    /**
     * Holds messages taken from the server but not yet matched; JUnit creates a fresh test
     * instance per test method, so the list starts empty in each test.
     */
    private final List<String> received = new ArrayList<String>();

    /** Waits (running the main looper) for a message holding the given text; keeps the others for later calls. */
    private String awaitMessage(DashboardServer dash, String text) throws InterruptedException {
        // Each pass first rescans everything received, then idles the main looper and asks for one
        // more message with nextMessage(50); the method returns null after 8 s with nothing
        // matching.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            for (String m : received) {
                if (m.contains(text)) {
                    return m;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            String m = dash.nextMessage(50);
            if (m != null) {
                received.add(m);
            }
        }
        return null;
    }
}
