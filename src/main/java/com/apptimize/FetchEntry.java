/*
 * Immutable record of one queued URI, the BitmapLoader it belongs to and the generation value
 * given when it was queued.
 */
package com.apptimize;

import java.net.URI;

/**
 * One image waiting in the BitmapLoader's queue: its URI and the fetch generation that asked for it.
 */
final class FetchEntry {
    final BitmapLoader owner;
    final URI url;
    final int generation;

    FetchEntry(BitmapLoader owner, URI url, int generation) {
        this.owner = owner;
        this.url = url;
        this.generation = generation;
    }
}
