/*
 * Read-only source of the sets fetched so far, keyed by URL, that the evaluation of conditions
 * uses.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/** Gives the segment-list sets fetched so far (by URL) for evaluating conditions. */
interface ScopeProvider {
    Map<String, Set<String>> getScope();
}
