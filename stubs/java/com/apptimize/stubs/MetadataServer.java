package com.apptimize.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the metadata / upload server, for tests only. An HTTP server on 127.0.0.1 that serves what a run
 * puts (the app's metadata at /metadata/{appKey}, and any other path -> bytes, e.g. images or segment lists) with
 * an ETag, answering If-None-Match with 304, and that records every POST (the uploads) for the test to read.
 * Its base URL goes into the library's base URL setting; upload URLs are named in the metadata the run puts.
 */
public final class MetadataServer implements AutoCloseable {

    /** One recorded POST. */
    public static final class Upload {
        public final String path;
        public final String body;
        public final Map<String, List<String>> headers;

        Upload(String path, String body, Map<String, List<String>> headers) {
            this.path = path;
            this.body = body;
            this.headers = headers;
        }
    }

    private static final class Resource {
        final byte[] body;
        final String contentType;
        final String etag;

        Resource(byte[] body, String contentType) {
            this.body = body;
            this.contentType = contentType;
            this.etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "-" + body.length + "\"";
        }
    }

    private final HttpServer server;
    private final Map<String, Resource> resources = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private volatile int uploadStatus = 200;

    private MetadataServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static MetadataServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final MetadataServer stub = new MetadataServer(server);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stub.handle(exchange);
            }
        });
        server.start();
        return stub;
    }

    /** e.g. http://127.0.0.1:54321 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Absolute URL of a path on this server (for upload URLs and segment-list URLs inside metadata). */
    public String url(String path) {
        return getBaseUrl() + path;
    }

    /** Serves the app's metadata JSON at /metadata/{appKey}; a new body gets a new ETag. */
    public void setMetadata(String appKey, String json) {
        put("/metadata/" + appKey, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    public void put(String path, byte[] body, String contentType) {
        resources.put(path, new Resource(body, contentType));
    }

    public void remove(String path) {
        resources.remove(path);
    }

    /** Status code answered to the next POSTs (200 by default). */
    public void setUploadStatus(int status) {
        uploadStatus = status;
    }

    /** How many requests (GET or POST) reached the path. */
    public int getRequestCount(String path) {
        AtomicInteger count = requestCounts.get(path);
        return count == null ? 0 : count.get();
    }

    public List<Upload> getUploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /** Waits until at least {@code count} uploads were recorded; returns them all (fewer on time-out). */
    public List<Upload> awaitUploads(int count, long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (uploads) {
            while (uploads.size() < count) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    break;
                }
                TimeUnit.NANOSECONDS.timedWait(uploads, left);
            }
            return new ArrayList<>(uploads);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requestCounts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) || "PUT".equals(method)) {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                synchronized (uploads) {
                    uploads.add(new Upload(path, body, exchange.getRequestHeaders()));
                    uploads.notifyAll();
                }
                send(exchange, uploadStatus, "{}".getBytes(StandardCharsets.UTF_8), "application/json", null);
                return;
            }
            Resource resource = resources.get(path);
            if (resource == null) {
                send(exchange, 404, new byte[0], null, null);
                return;
            }
            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            if (resource.etag.equals(ifNoneMatch)) {
                exchange.getResponseHeaders().set("ETag", resource.etag);
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            send(exchange, 200, resource.body, resource.contentType, resource.etag);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType, String etag) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (etag != null) {
            exchange.getResponseHeaders().set("ETag", etag);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
