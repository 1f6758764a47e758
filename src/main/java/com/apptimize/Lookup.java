/*
 * Reads the app's attributes either by name or all at once as a map.
 */
package com.apptimize;

import java.util.Map;

/** The app's attribute source that context conditions look names up in. */
interface Lookup {
    Map<String, Object> getAttributes();

    boolean hasValue(String name);

    Object getValue(String name);
}
