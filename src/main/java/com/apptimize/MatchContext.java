/*
 * A fallback lookup that returns the value for a key by name.
 */
package com.apptimize;

/**
 * Supplies the values of keys that a record being matched does not hold itself.
 */
interface MatchContext {
    Object lookup(String key);
}
