/*
 * A single-method predicate over map entries; returning true keeps the entry.
 */
package com.apptimize;

import java.util.Map;

/** Chooses the attribute entries that are handed on. */
interface EntryFilter {
    boolean accepts(Map.Entry<?, ?> entry);
}
