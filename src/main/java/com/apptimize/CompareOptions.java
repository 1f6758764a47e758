/*
 * Always answers null, so every lookup behaves as a missing key.
 */
package com.apptimize;

/** Match context for map conditions: a key missing from the attribute map has no value. */
final class CompareOptions implements MatchContext {
    @Override
    public Object lookup(String key) {
        return null;
    }
}
