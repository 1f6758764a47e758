/*
 * Enum of attribute scopes that adds key prefixes and strips them.
 */
package com.apptimize;

import java.util.Locale;

/** The scopes of user attributes; an attribute's stored key is its scope's prefix followed by its name. */
public enum Scope {
    APPLICATION,
    CUSTOM,
    DEFAULT,
    PROVIDED,
    USER;

    /**
     * Lower-cased with Locale.ROOT so the prefix does not change with the device locale; e.g.
     * CUSTOM gives "custom.".
     */
    private final String prefix = name().toLowerCase(Locale.ROOT) + ".";

    String getPrefix() {
        return prefix;
    }

    /** @return the key without this scope's prefix, or null if the key is not in this scope */
    String getUnqualifiedKey(String key) {
        // For example, USER turns "user.age" into "age" and gives null for "custom.age"; the
        // trailing dot keeps "username" out of USER.
        return key.startsWith(prefix) ? key.substring(prefix.length()) : null;
    }
}
