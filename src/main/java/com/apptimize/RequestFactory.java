/*
 * Interface for building an HttpRequest from a URI, a method and header name/value pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/**
 * Makes the HTTP requests that the RequestClient sends.
 */
interface RequestFactory {
    HttpRequest createRequest(URI uri, HttpMethod method, List<Pair<String, String>> headers);
}
