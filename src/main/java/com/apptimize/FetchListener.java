/*
 * Receives one call per URL: the set read, or the failure.
 */
package com.apptimize;

import java.util.Set;

/**
 * Told the outcome of fetching one segment list.
 */
interface FetchListener {
    void onFetched(String url, Set<String> entries);

    void onFailure(String url);
}
