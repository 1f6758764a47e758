/*
 * The base for handlers of intercepted calls. Subclasses override invoke.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Handles intercepted method invocations.
 */
public abstract class MethodHandler {

    public void invoke(Method method, Object proxy, Object[] args) {
        // Any subclass that does not override invoke fails here.
        throw new UnsupportedOperationException();
    }

    public void invokeWithExtra(Method method, Object proxy, Object[] args, Object extra) {
        // The extra argument is discarded.
        invoke(method, proxy, args); // Delegates to invoke by default.
    }

    /**
     * Public mutable flags shared by every handler. Both start as false.
     */
    public static boolean loggingEnabled = false;

    public static boolean traceEnabled = false;
}
