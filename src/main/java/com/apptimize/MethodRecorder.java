/*
 * Logs one debug line per call: the binding's name, a space, then the method's toString.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Logs bound setter calls while debugging.
 */
final class MethodRecorder {
    static void record(ViewBinding<?, ?, ?> binding, Method method) {
        ApptimizeLogger.debug(MethodRecorder.class.getSimpleName(), binding.getName() + " " + method);
    }
}
