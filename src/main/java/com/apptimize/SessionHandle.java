/*
 * Adapts ApptimizeSession2 to ScopeProvider: each getScope call returns the session's
 * getAttributes map, so it follows the session's current state rather than a copy made here.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/** Gives the segment-list sets an ApptimizeSession2 holds (by URL) to the evaluation of conditions. */
final class SessionHandle implements ScopeProvider {
    private final ApptimizeSession2 session;

    SessionHandle(ApptimizeSession2 session) {
        this.session = session;
    }

    @Override
    public Map<String, Set<String>> getScope() {
        return session.getAttributes();
    }
}
