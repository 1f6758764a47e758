/*
 * Describes a request by its URI, method and header name-value pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/**
 * An HTTP request to be sent by the RequestClient.
 */
interface HttpRequest {
    URI getUri();

    HttpMethod getMethod();

    List<Pair<String, String>> getHeaders();
}
