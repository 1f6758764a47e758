package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hooks string actions: a hooked call with a string argument clears the application-scope
 * attribute of that name.
 */
final class AttributeManager {
    final Connection attributes;

    AttributeManager(Connection attributes) {
        this.attributes = attributes;
    }

    void hookStringAction(NativeLibraryLoader hooks, Method target) {
        hooks.register(target, new StringActionHandler(this));
    }
}
