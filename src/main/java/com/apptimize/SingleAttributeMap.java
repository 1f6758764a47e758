/*
 * HashMap sized for one entry and filled with the given key and value; after that it is an
 * ordinary mutable map.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * The attributes map of a single attribute set by the app.
 */
final class SingleAttributeMap extends HashMap<String, Object> {
    SingleAttributeMap(Connection connection, String key, Object value) {
        super(1);
        put(key, value);
    }
}
