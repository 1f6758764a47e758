/*
 * Checks two session rules against local servers. An ApptimizeSession built with a final argument
 * of true opens a dashboard connection only after setDisabled(false), and never again after
 * stop(). WebSocketConnection.connect() throws IOException and leaves the connection closed when
 * the upgrade reply is not a 101 or carries a wrong accept header. The session test drives the
 * DashboardServer stub and polls isActive(). The upgrade test uses replying(), a one-shot raw
 * socket server that writes a fixed reply.
 */
package com.apptimize;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.apptimize.stubs.DashboardServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the dashboard session: when it connects, and the upgrade replies the client refuses. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    /**
     * Polls every 20 ms, up to 250 times (about 5 s), until isActive() matches the wanted state.
     * The result says whether it got there, so a timeout fails the assert instead of hanging.
     */
    private static boolean poll(ApptimizeSession s, boolean active) throws InterruptedException {
        for (int i = 0; i < 250 && s.isActive() != active; i++) {
            Thread.sleep(20);
        }
        return s.isActive() == active;
    }

    @Test
    public void disabledSessionConnectsWhenEnabledAndStaysClosedOnceStopped() throws Exception {
        try (DashboardServer dash = new DashboardServer()) {
            ApptimizeSession s = new ApptimizeSession("s", "k", "d", new Transport(dash.url(), "d"),
                    new ExperimentController(null, null, "a", "d", "d", "s", 0L), null, null, true);
            s.refresh();
            assertFalse(dash.awaitClient(300));
            s.setDisabled(false);
            assertTrue(dash.awaitClient(3000));
            assertTrue(poll(s, true));
            s.stop();
            assertTrue(poll(s, false));
            // The pause and the refresh/disable/enable calls after it try to provoke a reconnect;
            // the 500 ms wait below must see none.
            Thread.sleep(200);
            s.refresh();
            s.setDisabled(true);
            s.setDisabled(false);
            assertFalse("no new connection once stopped", dash.awaitClient(500));
        }
    }

    /** Answers one upgrade request with the given reply; returns the address. */
    private static String replying(String reply) throws IOException {
        // Port 0 picks a free port on loopback; a backlog of 1 suffices because only one client
        // connects.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (ServerSocket ss = server; Socket socket = ss.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Reads the request headers up to the blank line that ends them. A null from a
                // closed stream throws, which ends the thread quietly.
                while (in.readLine().length() > 0) {
                    continue;
                }
                socket.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
                // Keeps the socket open briefly so the client can read the reply before the close.
                Thread.sleep(200);
            } catch (Exception ignored) {
                // the test sees the client's side
            }
        }).start();
        return "ws://127.0.0.1:" + server.getLocalPort() + "/";
    }

    @Test
    public void upgradeRefusedOnOtherStatusOrWrongAccept() throws Exception {
        String[] replies = {"HTTP/1.1 404 Not Found\r\n\r\n",
                "HTTP/1.1 101 Switching Protocols\r\nSec-WebSocket-Accept: wrong\r\n\r\n"};
        for (String reply : replies) {
            WebSocketConnection c = new WebSocketConnection(URI.create(replying(reply)), null);
            try {
                c.connect();
                throw new AssertionError("accepted " + reply);
            } catch (IOException expected) {
                assertFalse(c.isOpen());
            }
        }
    }
}
