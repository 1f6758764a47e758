/*
 * Performs blocking HTTP calls. get builds a GET with no headers through the factory. execute
 * opens the connection, applies the method, the headers and 30-second connect and read timeouts,
 * then reads the whole body. fetch is the callback form of get.
 */
package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;

/**
 * Sends the requests its HttpRequestFactory makes over HttpURLConnection; a 2xx answer's body is the result.
 */
final class RequestManager {
    private static final int TIMEOUT_MILLIS = 30000;

    private final RequestFactory factory = new HttpRequestFactory(this);

    /**
     * GETs the URI and hands the body, or the failure, to the callback.
     */
    void fetch(URI uri, FetchCallback callback) {
        byte[] body;
        try {
            body = get(uri);
        } catch (IOException e) {
            callback.onFailed(e);
            return;
        }
        // onFetched runs outside the try, so an exception it throws propagates to the caller
        // instead of reaching onFailed.
        callback.onFetched(body);
    }

    byte[] get(URI uri) throws IOException {
        return execute(factory.createRequest(uri, HttpMethod.GET, Collections.<Pair<String, String>>emptyList()));
    }

    byte[] execute(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getUri().toURL().openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.getMethod().name());
            for (Pair<String, String> header : request.getHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299, such as 304 or 404, fails with an IOException
            // carrying the status and the URI, so callers never get an error body.
            if (status < 200 || status >= 300) {
                throw new IOException(status + " " + request.getUri());
            }
            try (InputStream in = connection.getInputStream()) {
                return DiskCache.readAll(in);
            }
        } finally {
            // disconnect runs on every path, after try-with-resources has closed the stream, so
            // the connection is released even when the status check throws.
            connection.disconnect();
        }
    }
}
