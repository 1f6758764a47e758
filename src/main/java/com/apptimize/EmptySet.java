/*
 * A HashSet filled at construction with every key in ImagePropertyRegistrar.KEYS; duplicate keys
 * collapse into one entry, and the set can still be changed.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;

/**
 * The keys of the view properties whose values are image URIs: BitmapCache prefetches the images of
 * changes to these properties.
 */
final class EmptySet extends HashSet<String> {
    EmptySet() {
        Collections.addAll(this, ImagePropertyRegistrar.KEYS);
    }
}
