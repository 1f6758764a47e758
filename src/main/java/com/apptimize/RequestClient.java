/*
 * Public entry point that hands each fetch to its own RequestManager's blocking GET, so network
 * errors and non-2xx statuses reach the caller as IOException.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;

/**
 * HTTP client for image downloads; its RequestManager sends the requests.
 */
public final class RequestClient {
    final RequestManager fetcher = new RequestManager();

    public RequestClient() {
    }

    /**
     * @return the body of a successful GET of the URI
     */
    byte[] fetch(URI uri) throws IOException {
        return fetcher.get(uri);
    }
}
