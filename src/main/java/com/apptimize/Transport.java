/*
 * Owns a single WebSocket connection that is opened on resume or reset and closed on pause.
 * Connects run on a single-thread executor, so callers never wait for them. The connection field
 * is guarded by the object's lock, and each opened connection gets its own Link listener. closed
 * clears the field only while it still refers to that connection, so a late close from an old
 * socket cannot drop a newer one. Incoming text or binary messages are parsed as JSON and handed
 * to the session, together with the config current when they arrive.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The live dashboard session's connection: a WebSocket to the dashboard at the configured address, open while the
 * session wants it. Each message that comes in is handed to {@link ApptimizeSession#handleCommand}.
 */
final class Transport {
    private final String url;
    private final String id;
    /**
     * One thread runs connect attempts one after another, so two connects never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ApptimizeSession session;
    private Config config;
    private WebSocketConnection connection;
    /**
     * Starts paused, so no connection is made until resume is called.
     */
    private boolean paused = true;

    /**
     * @param url the dashboard's WebSocket address (ws://host:port/path); null when there is no live session
     * @param id  the name this device connects under
     */
    Transport(String url, String id) {
        this.url = url;
        this.id = id;
    }

    void setSession(ApptimizeSession session) {
        this.session = session;
    }

    String getId() {
        return id;
    }

    synchronized void setConfig(Config config) {
        this.config = config;
    }

    /**
     * Tells the callback whether the connection is to stay idle: it is wanted whenever a dashboard address is set
     * (a stopped or disabled session keeps it closed itself).
     *
     * @param live whether the session has the connection on now
     */
    void sync(ApptimizeSession.SyncCallback callback, boolean live) {
        callback.onEvent(new ClientMessage.Sync(url == null));
    }

    synchronized boolean isConnected() {
        return connection != null && connection.isOpen();
    }

    synchronized void resume() {
        paused = false;
        // Repeated resume calls open no second connection while one exists, whether it is open or
        // still connecting.
        if (connection == null && url != null) {
            open();
        }
    }

    synchronized void pause() {
        paused = true;
        if (connection != null) {
            connection.close();
            // Cleared at once, so a later onClose from this socket finds a different or null field
            // and changes nothing.
            connection = null;
        }
    }

    /**
     * Drops the connection, and opens a new one unless paused.
     */
    synchronized void reset() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (!paused && url != null) {
            open();
        }
    }

    void send(JSONObject message) {
        WebSocketConnection current;
        synchronized (this) {
            // The field is read under the lock but the send happens outside it, so a slow send
            // cannot hold up pause or reset; with no connection the message is dropped.
            current = connection;
        }
        if (current == null) {
            return;
        }
        current.sendMessage(message.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void open() {
        final Link link = new Link();
        final WebSocketConnection opened = new WebSocketConnection(URI.create(url), link);
        // The link keeps its own connection so that closed can compare it with the field; it is
        // set before connect is queued, so it is in place before any callback.
        link.connection = opened;
        // Assigned before the connect finishes, so isConnected reports false until the socket is
        // open, while resume and reset already see a connection in progress.
        connection = opened;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    opened.connect();
                } catch (IOException | RuntimeException e) {
                    ApptimizeLogger.warning(ApptimizeSession.LOG_TAG, e.toString());
                    // A failed connect clears the field, so a later resume or reset can open a new
                    // connection.
                    closed(opened);
                }
            }
        });
    }

    private synchronized void closed(WebSocketConnection closed) {
        if (connection == closed) {
            connection = null;
        }
    }

    private void receive(String text) {
        Config current;
        synchronized (this) {
            current = config;
        }
        try {
            // A message that does not parse is logged and dropped; setSession must have been
            // called before any message arrives.
            session.handleCommand(new JSONObject(text), current);
        } catch (JSONException e) {
            ApptimizeLogger.warning(ApptimizeSession.LOG_TAG, e.toString());
        }
    }

    /** The listener of one connection. */
    private final class Link implements WebSocketConnection.Listener {
        WebSocketConnection connection;

        @Override
        public void onTextMessage(String message) {
            receive(message);
        }

        @Override
        public void onBinaryMessage(byte[] message) {
            receive(new String(message, StandardCharsets.UTF_8));
        }

        @Override
        public void onClose(int code, String reason) {
            closed(connection);
        }
    }
}
