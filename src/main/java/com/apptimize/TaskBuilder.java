/*
 * Collects reflective methods of a target under names and packages them, with a worker, into a
 * PendingTask. findMethod is a helper that locates a declared method by its parameter types and
 * access bits.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Builds a PendingTask: the target's methods registered by name, their calls run on the worker. */
final class TaskBuilder {
    /**
     * Mask of the three access bits; a package-private method has none of them, so access 0
     * matches only package-private methods.
     */
    private static final int ACCESS = Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE;

    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    TaskBuilder(Object target) {
        this.target = target;
    }

    TaskBuilder registerMethod(String name, Method method) {
        // Made accessible at registration, so private and protected methods can be invoked later
        // without an access error.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    PendingTask build(EventSource worker) {
        return new PendingTask(target, worker, methods);
    }

    /**
     * Finds a method declared by the type by its parameter types (the first match), and by its access
     * (the public / protected / private bits of its modifiers) unless access is -1.
     */
    static Method findMethod(Class<?> type, int access, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Method method : type.getDeclaredMethods()) {
            // Only methods declared by the type itself are searched, with the exact parameter
            // types in order. For example, findMethod(type, Modifier.PRIVATE, String.class) skips
            // a public method with the same signature, while access -1 takes any access.
            if (Arrays.equals(method.getParameterTypes(), parameterTypes)
                    && (access == -1 || (method.getModifiers() & ACCESS) == access)) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + Arrays.toString(parameterTypes));
    }
}
