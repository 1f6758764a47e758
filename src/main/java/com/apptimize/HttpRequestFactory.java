/*
 * Builds each request as a new UriRequest from the given URI, method and header pairs, so every
 * call creates a separate object.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class HttpRequestFactory implements RequestFactory {
    final RequestManager requestManager;

    HttpRequestFactory(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    @Override
    public HttpRequest createRequest(URI uri, HttpMethod method, List<Pair<String, String>> headers)   {
        return new UriRequest(uri, method, headers);
    }
}
