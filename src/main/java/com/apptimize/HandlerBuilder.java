/*
 * A fluent builder that gathers named reflective methods for a listener, then creates a Timer and
 * registers it with an event source under a class name.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class HandlerBuilder {
    private BitmapListener target;
    private String targetClassName; 
    private Map<String,Method> methods;
 
    public HandlerBuilder(BitmapListener target) {
        this.target = target;
        // Defaults to the runtime class of the target. A null target throws NullPointerException
        // here.
        this.targetClassName = target.getClass().getName();
        this.methods = new HashMap<String, Method>();         
    }
    
    public HandlerBuilder setTargetClassName(String targetClassName) {
        // This only takes effect if it is called before build.
        this.targetClassName = targetClassName;
        return this;
    }

    public HandlerBuilder registerMethod(String methodName, Method method) {
        // Registering a second method under the same name replaces the first one.
        method.setAccessible(true);
        methods.put(methodName, method);
        return this;
    }
    
    public Timer build(EventSource eventSource) {
        Timer invocationHandler = new Timer(target, eventSource, targetClassName, methods);
        // The handler is registered under the current targetClassName, and the same instance is
        // returned.
        eventSource.register(targetClassName, invocationHandler);
        return invocationHandler;
    }
}
