/*
 * Handles an intercepted call by reading its first argument as a String name and clearing that
 * attribute in the APPLICATION scope by setting it to null.
 */
package com.apptimize;

import java.lang.reflect.Method;

class StringActionHandler extends MethodHandler {
    final AttributeManager owner;

    StringActionHandler(AttributeManager owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] arguments) {
        final String eventName = (String)arguments[0];
        owner.connection.setAttributeInScope(Scope.APPLICATION, eventName, null);
    }
}
