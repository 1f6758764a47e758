/*
 * Holds a request's URI, method and header pairs in final fields and returns them unchanged
 * through the HttpRequest getters.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/**
 * An HTTP request for a URI with a method and headers.
 */
final class UriRequest implements HttpRequest {
    private final URI uri;
    private final HttpMethod method;
    /**
     * The list is stored as passed in and is not copied, so later changes the caller makes to it
     * show through getHeaders.
     */
    private final List<Pair<String, String>> headers;

    UriRequest(URI uri, HttpMethod method, List<Pair<String, String>> headers) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public HttpMethod getMethod() {
        return method;
    }

    @Override
    public List<Pair<String, String>> getHeaders() {
        return headers;
    }
}
