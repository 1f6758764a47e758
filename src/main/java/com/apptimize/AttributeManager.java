/*
 * Holds a Connection and registers, on the given NativeLibraryLoader, a StringActionHandler for
 * the target method that is bound to this manager, so the handler can reach the manager's
 * connection.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hooks string actions: a hooked call with a string argument clears the application-scope
 * attribute of that name.
 */
final class AttributeManager {
    final Connection connection;

    AttributeManager(Connection connection) {
        this.connection = connection;
    }

    void hookStringAction(NativeLibraryLoader hooks, Method target) {
        hooks.register(target, new StringActionHandler(this));
    }
}
