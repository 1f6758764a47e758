/*
 * An entry passes when its value is non-null and at least one Scope gives a non-null
 * getUnqualifiedKey for the string form of its key. A null key is tested as the text "null".
 */
package com.apptimize;

import java.util.Map;

/** Accepts the attributes that belong to a scope and have a value: the ones records carry. */
final class AttributeEntryFilter implements EntryFilter {
    @Override
    public boolean accepts(Map.Entry<?, ?> entry) {
        if (entry.getValue() == null) {
            return false;
        }
        for (Scope scope : Scope.values()) {
            if (scope.getUnqualifiedKey(String.valueOf(entry.getKey())) != null) {
                return true;
            }
        }
        return false;
    }
}
